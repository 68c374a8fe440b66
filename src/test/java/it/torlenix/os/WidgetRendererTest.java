/*
 * Draws widgets from hand-written snapshots and compares their flattened text, colors and click
 * targets. A tap is followed through two hops: the intent the widget starts is fed to MainActivity
 * through AppTest.opened. The address checked is therefore the one MainActivity opens after
 * applying its own link rules.
 */
package it.torlenix.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: what the widget draws, and where its taps lead through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRendererTest {
    static View show(int id, String snapshot) {
        Host.put("snapshot-" + id, snapshot);
        WidgetRenderer.update(Host.context(), id);
        // The snapshot must be stored before update, which is given only the widget id.
        return Host.widgets().getViewFor(id);
    }

    /** What MainActivity, started with the intent that the last tap sent, opens. */
    static String opened() {
        // The null check makes a tap that starts nothing fail here instead of inside MainActivity.
        Intent started = shadowOf(Host.context()).getNextStartedActivity();
        assertNotNull(started);
        return AppTest.opened(started);
    }

    static boolean colored(View view, int id, int color) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor() == Host.context().getColor(color);
    }

    @Test public void statesWithoutRows() {
        int id = Host.place("tasks");
        View widget = show(id, "{'views':{'agenda':{'title':'Agenda'}}}");
        // A snapshot without a view for the widget's kind is drawn like an unlinked widget: the
        // prompt to link or choose and the link button, with no count or list.
        assertEquals("NOVA | Account NOVA | ↻ | ⚙ | Apri | Tocca ⚙ per collegare o scegliere un widget autorizzato | Collega il tuo account", Host.texts(widget));
        widget.findViewById(R.id.widget_open).performClick();
        assertEquals("https://www.acme.example/app", opened());
        Host.put("status-" + id, "Aggiornamento…");
        // With no views at all, the widget shows its loading message.
        assertTrue(Host.texts(show(id, "{}")).contains("Aggiornamento del widget…"));
        // An empty rows array gives a zero count and the empty-list message, with the stored
        // status as the last line.
        assertEquals("Attività | Account NOVA | 0 | ↻ | ⚙ | Apri | Nessun elemento da mostrare | Aggiornamento…",
                Host.texts(show(id, "{'views':{'tasks':{'title':'Attività','rows':[]}}}")));
    }

    @Test public void rowsShowTheirTimesAndOpenTheirOwnLinks() {
        int id = Host.place("tasks");
        // A date of today at 09:05 in the renderer's zone, so the row shows only the time.
        String today = ZonedDateTime.now(WidgetRenderer.ZONE).withHour(9).withMinute(5).toInstant().toString();
        View widget = show(id, "{'views':{'tasks':{'title':'Attività','count':2,'href':'https://os.acme.example/attivita','rows':["
                + "{'title':'Oggi','subtitle':'Rossi','color':'#6caeff','date':'" + today + "','href':'https://os.acme.example/t/5?x=1#n'},"
                + "{'title':'Offerta','color':'#123456','date':'2026-03-04 08:00:00','count':3,'href':'https://evil.example/t'}]}}}");
        List<View> rows = Host.rows(widget);
        // Today's row shows its subtitle and an HH:mm time; the row from another day shows
        // day/month, then its count after a bullet.
        assertEquals("● | Oggi | Rossi | 09:05", Host.texts(rows.get(0)));
        assertEquals("● | Offerta | 04/03  • 3", Host.texts(rows.get(1)));
        assertTrue(colored(rows.get(0), R.id.item_dot, R.color.widget_outlook));
        assertTrue(colored(rows.get(1), R.id.item_dot, R.color.widget_task));
        ListView list = widget.findViewById(R.id.widget_list);
        list.performItemClick(rows.get(0), 0, 0);
        // A row link on the app's host is rewritten to the app's open path, with its path, query
        // and fragment URL-encoded into next.
        assertEquals("https://os.acme.example/app/apri?next=%2Ft%2F5%3Fx%3D1%23n", opened());
        list.performItemClick(rows.get(1), 1, 1);
        // A row link on any other host is not followed; the tap ends at the default address.
        assertEquals("https://www.acme.example/app", opened());
        widget.findViewById(R.id.widget_title).performClick();
        assertEquals("https://os.acme.example/app/apri?next=%2Fattivita", opened());

        Host.put("kind-" + id, "agenda");
        rows = Host.rows(show(id, "{'views':{'agenda':{'rows':[{'title':'Riunione','date':'2026-12-21T09:30:00Z'},"
                + "{'title':'Ferie','date':'2027-01-06','allDay':true}]}}}"));
        // Agenda rows get a weekday and date header, and 09:30 UTC is shown as 10:30, so
        // WidgetRenderer.ZONE is one hour ahead of UTC on that day.
        assertEquals("lunedì 21 dicembre | ● | Riunione | 10:30", Host.texts(rows.get(0)));
        // An all-day entry with a bare date shows a whole-day label instead of a time.
        assertEquals("mercoledì 6 gennaio | ● | Ferie | Tutto il giorno", Host.texts(rows.get(1)));
    }

    static View cell(View widget, int week, int day) {
        // Child 0 of the grid is the weekday header row, so week w is child 1 + w, and day d is
        // that row's d-th cell, Monday first.
        return ((ViewGroup) ((ViewGroup) widget.findViewById(R.id.widget_calendar)).getChildAt(1 + week)).getChildAt(day);
    }

    @Test public void calendarDrawsTheMonthGrid() {
        int id = Host.place("calendar");
        Host.put("month-" + id, "2026-11");
        String snapshot = "{'views':{'calendar':{'title':'Calendario'}},'events':["
                + "{'day':'2026-11-10','title':'Primo','color':'#61CB91','href':'https://os.acme.example/c/1'},"
                + "{'day':'2026-11-10','title':'Secondo'},{'day':'2026-11-10','title':'Terzo'},{'day':'2026-11-11','title':'Solo'}]}";
        View widget = show(id, snapshot);
        ViewGroup grid = widget.findViewById(R.id.widget_calendar);
        // November 2026 begins on a Sunday, so the first week starts on Monday 26 October, and
        // those leading days use the other-day color.
        assertTrue(Host.texts(widget).startsWith("Calendario | Account NOVA | ↻ | ⚙ | Apri | ‹ | novembre 2026 | › | lun | mar | mer | gio | ven | sab | dom | 26 |"));
        // One header row plus six week rows.
        assertEquals(7, grid.getChildCount());
        assertTrue(colored(cell(widget, 0, 0), R.id.day_number, R.color.widget_other_day));
        assertTrue(colored(cell(widget, 1, 0), R.id.day_number, R.color.widget_text));
        // Week 2 runs from 9 to 15 November, so cell (2, 1) is Tuesday the 10th: its first event
        // is shown and the other two are counted as +2 beside the number.
        assertEquals("10 +2 | Primo", Host.texts(cell(widget, 2, 1)));
        assertTrue(colored(cell(widget, 2, 1), R.id.day_first, R.color.widget_chat));
        cell(widget, 2, 1).findViewById(R.id.day_first).performClick();
        assertEquals("https://os.acme.example/app/apri?next=%2Fc%2F1", opened());
        cell(widget, 2, 1).findViewById(R.id.day_number).performClick();
        // Tapping the day number opens that date in the day view of the app's calendar page.
        assertEquals("https://os.acme.example/app/apri?next=%2Fcalendario%3Fdate%3D2026-11-10%26view%3Dday", opened());

        Bundle tall = new Bundle();
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 400);
        AppWidgetManager.getInstance(Host.context()).updateAppWidgetOptions(id, tall);
        new KearWidgetProvider().onReceive(Host.context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, tall));
        // At a minimum height of 400 the cell has room for a separate overflow line, and a day
        // with a single event shows no count.
        assertEquals("10 | Primo | +2 elementi", Host.texts(cell(Host.widgets().getViewFor(id), 2, 1)));
        assertEquals("11 | Solo", Host.texts(cell(Host.widgets().getViewFor(id), 2, 2)));

        Host.put("month-" + id, WidgetRenderer.currentMonth());
        LocalDate today = LocalDate.now(WidgetRenderer.ZONE);
        // Columns are Monday-first and start at 0, so a month whose first day is a Wednesday
        // (value 3) puts day 10 at 3 - 2 + 10 = 11, which is week 1, column 4, a Friday.
        int index = today.withDayOfMonth(1).getDayOfWeek().getValue() - 2 + today.getDayOfMonth();
        assertTrue(colored(cell(show(id, snapshot), index / 7, index % 7), R.id.day_number, R.color.widget_today));
    }
}

/*
 * Sends life-cycle broadcasts straight to KearWidgetProvider.onReceive and taps the widget's
 * buttons, then checks the jobs in JobScheduler and the per-widget preferences. The provider keeps
 * the periodic refresh only while a widget exists and removes a deleted widget's four keys. After
 * an app update it redraws from the stored status alone.
 */
package it.torlenix.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.YearMonth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4: the widget's life cycle and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    final SharedPreferences prefs = WidgetStore.prefs(Host.context());
    final JobScheduler jobs = Host.context().getSystemService(JobScheduler.class);
    /**
     * The per-widget key prefixes; each is followed by the widget id.
     */
    static final String[] KEYS = {"kind-", "month-", "snapshot-", "status-"};

    static void broadcast(String action, int id) {
        new KearWidgetProvider().onReceive(Host.context(), new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    @Test public void lifeCycleDrawsQueuesAndClears() {
        int first = Host.place("");
        int second = Host.place("");
        assertTrue(Host.shown(second).contains("Tocca ⚙ per collegare o scegliere un widget autorizzato"));
        JobInfo periodic = jobs.getPendingJob(43210);
        // The periodic job repeats every 30 minutes, 1 800 000 ms, and persists across reboots;
        // the one-shot refresh is queued alongside it.
        assertTrue(periodic.isPeriodic() && periodic.isPersisted() && periodic.getIntervalMillis() == 30 * 60 * 1000L);
        assertTrue(AppTest.refreshQueued());
        for (String key : KEYS) {
            Host.put(key + first, "{}");
            Host.put(key + second, "{}");
        }
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, second);
        // Deletion removes only the deleted widget's keys; the other widget's values stay.
        for (String key : KEYS) assertTrue(prefs.contains(key + first) && !prefs.contains(key + second));
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, first);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // Disabling the last widget cancels every job and drops snapshots, yet keeps the chosen
        // kinds.
        assertTrue(!prefs.contains("snapshot-" + first) && prefs.contains("kind-" + first));

        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, first);
        assertEquals(2, jobs.getAllPendingJobs().size());
        jobs.cancelAll();
        Host.put("status-" + first, "Aggiornato alle 09:15");
        // The update broadcast carries no widget id; the widget is redrawn from its stored status
        // and both jobs are scheduled again.
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED, -1);
        assertTrue(Host.shown(first).contains("Aggiornato alle 09:15"));
        assertEquals(2, jobs.getAllPendingJobs().size());
    }

    /** Taps a button of a calendar widget that has data, as the job leaves it. */
    static void tap(int id, int button) {
        WidgetRendererTest.show(id, "{'views':{'calendar':{}}}").findViewById(button).performClick();
        // The tap's intent is delivered through the main looper, so the looper is idled before the
        // test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void buttonsShowPendingAndMoveTheMonthWithinAYear() {
        int id = Host.place("calendar");
        jobs.cancelAll();
        tap(id, R.id.widget_refresh);
        assertTrue(Host.shown(id).contains("Aggiornamento…"));
        assertTrue(AppTest.refreshQueued());

        YearMonth now = YearMonth.now(WidgetRenderer.ZONE);
        // Thirteen steps forward stop at twelve months after the current month in
        // WidgetRenderer.ZONE, so the thirteenth tap changes nothing.
        for (int i = 0; i < 13; i++) tap(id, R.id.widget_next);
        assertEquals(now.plusMonths(12).toString(), WidgetRenderer.month(Host.context(), id));
        tap(id, R.id.widget_previous);
        assertEquals(now.plusMonths(11).toString(), WidgetRenderer.month(Host.context(), id));
        // Changing month discards the stored snapshot, so the widget shows its loading text until
        // the next refresh.
        assertFalse(prefs.contains("snapshot-" + id));
        assertTrue(Host.shown(id).contains("Aggiornamento del widget…"));
    }
}

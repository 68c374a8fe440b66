/*
 * Tests WidgetApi.fetch and WidgetJobService.refresh against the local site process, and the list
 * factory behind the widget's rows. withData swaps the site's data file around a single action, so
 * each test leaves the file as Host.site copied it. fetch either returns the parsed response or
 * throws, and WidgetApi.Expired marks the keys and months it refuses.
 */
package it.torlenix.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8, 9 and 10: the refresh against the site stand-in, the widget API's rules and the list service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDataTest {
    /**
     * Well formed as 64 lowercase hex characters, yet never paired, so only the site can reject
     * it.
     */
    static final String UNKNOWN = "f".repeat(64);

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action while the site's data file holds this text (null: is missing), then restores it. */
    static void withData(String data, Action action) throws Exception {
        byte[] saved = Files.readAllBytes(Host.DATA);
        try {
            // Deleting first means a null argument leaves the file missing instead of empty.
            Files.delete(Host.DATA);
            if (data != null) Files.writeString(Host.DATA, data);
            action.run();
        } finally {
            // Restoring in finally keeps later tests on the original data even when the action or
            // its assertion fails.
            Files.write(Host.DATA, saved);
        }
    }

    @Test public void refreshShowsEachWidgetsDataOrWhatWentWrong() throws Exception {
        Host.site();
        Host.put("secret", Host.KEY);
        int tasks = Host.place("tasks");
        int calendar = Host.place("calendar");
        // Fixing the month makes the calendar request predictable: every returned event must fall
        // in that month.
        Host.put("month-" + calendar, "2027-01");
        WidgetJobService.refresh(Host.context());
        // The tasks widget's text joins the title, account line, count, rows and a time stamp in
        // HH:mm form.
        assertTrue(Host.shown(tasks).matches("Attività \\| Account NOVA \\| 2 \\|.* Preparare offerta \\| Cliente Rossi \\|.* Aggiornato alle [0-2][0-9]:[0-5][0-9]"));
        JSONArray events = WidgetStore.snapshot(Host.context(), calendar).getJSONArray("events");
        assertEquals(2, events.length());
        for (int i = 0; i < events.length(); i++) assertTrue(events.getJSONObject(i).getString("day").startsWith("2027-01-"));

        // With the data file missing the site cannot answer normally, and the tasks widget's last
        // line becomes the connection message with the refresh sign.
        withData(null, () -> WidgetJobService.refresh(Host.context()));
        assertTrue(Host.shown(tasks).endsWith("Connessione non disponibile · ↻"));
        // A well-formed key that the site never paired makes the refresh show the relink prompt
        // and empties the stored snapshot.
        Host.put("secret", UNKNOWN);
        WidgetJobService.refresh(Host.context());
        assertTrue(Host.shown(tasks).endsWith("Ricollega il tuo account · ⚙"));
        assertEquals("{}", WidgetStore.snapshot(Host.context(), tasks).toString());
    }

    @Test public void fetchRules() throws Exception {
        Host.site();
        // The paired key gets two task rows from the copied data.
        assertEquals(2, WidgetApi.fetch(Host.KEY, "2026-12").getJSONObject("views").getJSONObject("tasks").getJSONArray("rows").length());
        // The site answers these months for a paired key, so Expired shows that no request was sent.
        for (String month : new String[] {"1999-12", "2100-01", "2026-13", "2026-1"}) {
            assertThrows(month, WidgetApi.Expired.class, () -> WidgetApi.fetch(Host.KEY, month));
        }
        // Case matters: the upper-case copy of a paired key is refused like an unknown one.
        assertThrows(WidgetApi.Expired.class, () -> WidgetApi.fetch(Host.KEY.toUpperCase(), "2026-12"));
        assertThrows(WidgetApi.Expired.class, () -> WidgetApi.fetch(UNKNOWN, "2026-12"));
        // A site failure is still an exception but not Expired, so it is not treated as a refused
        // key.
        withData(null, () -> assertFalse(assertThrows(Exception.class, () -> WidgetApi.fetch(Host.KEY, "2026-12")) instanceof WidgetApi.Expired));
        StringBuilder large = new StringBuilder("view\ttasks\tAttività\thttps://os.acme.example/attivita\n");
        // 2200 rows with 1000-character titles make a data file of over 2 MB; fetch fails with
        // this message instead of returning the response.
        for (int i = 0; i < 2200; i++) large.append("item\ttasks\t").append("x".repeat(1000)).append("\t\t\t\tfalse\t0\thttps://os.acme.example/\n");
        withData(large.toString(), () -> assertEquals("Risposta troppo grande",
                assertThrows(Exception.class, () -> WidgetApi.fetch(Host.KEY, "2026-12")).getMessage()));
    }

    @Test public void listServiceServesTheStoredRowsOfTheWidgetsKind() {
        int id = Host.place("tasks");
        // org.json accepts single-quoted strings, so snapshots can be written without escaping.
        Host.put("snapshot-" + id, "{'views':{'tasks':{'rows':[{'title':'A'},{'title':'B'}]}}}");
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetListService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        rows.onCreate();
        assertEquals(2, rows.getCount());
        assertEquals("B", ((TextView) rows.getViewAt(1).apply(Host.context(), null).findViewById(R.id.item_title)).getText().toString());
        Host.put("kind-" + id, "chat");
        // After the kind changes to one with no view in the snapshot, reloading the data leaves no
        // rows.
        rows.onDataSetChanged();
        assertEquals(0, rows.getCount());
    }
}

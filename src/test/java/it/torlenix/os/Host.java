/*
 * Shared fixtures for the Robolectric tests. It places widgets through the shadow widget manager,
 * writes preferences, flattens rendered views into " | "-joined text, and runs the site process
 * that the widget code calls over HTTP. shown walks a widget with texts, and texts lays out each
 * list it meets through rows, so list rows exist before they are read.
 */
package it.torlenix.os;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget host and the site as the tests and Start use them. */
final class Host {
    /** The copy of stubs/site/account.tsv that the site stand-in reads while the tests run. */
    static final Path DATA = Path.of("target/account.tsv");
    /**
     * 64 lowercase hex characters, the same shape that WidgetSetupActivity.link generates, so
     * WidgetBrowser accepts it in the pairing address.
     */
    static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(context()));
    }

    /**
     * Places a widget of the given kind, as a launcher does, and returns its id. Each update is
     * applied in a widget host view, as a launcher does, so that lists get their rows.
     */
    static int place(String kind) {
        // Set before the widget is created, so every later update, including the one below, is
        // applied to a newly built host view that getViewFor returns.
        widgets().setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets().createWidget(KearWidgetProvider.class, R.layout.kear_widget);
        // An empty kind leaves the widget unconfigured, showing the prompt to link or choose; no
        // kind key is written.
        if (!kind.isEmpty()) {
            put("kind-" + id, kind);
            WidgetRenderer.update(context(), id);
        }
        return id;
    }

    static void put(String key, String value) {
        WidgetStore.prefs(context()).edit().putString(key, value).commit();
    }

    /** What the placed widget shows. */
    static String shown(int id) {
        return texts(widgets().getViewFor(id));
    }

    /** The visible texts of a view tree, and of the rows of its lists, joined by " | ". */
    static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        // ListView children exist only after layout, so lists are laid out through rows instead of
        // walking their current children.
        if (view instanceof ListView) for (View row : rows(view)) collect(row, texts);
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The rows that the widget's list lays out, as on a home screen. */
    static List<View> rows(View widget) {
        // An exact 2400 by 2400 pixel measure and layout gives the list room for the rows of the
        // small test snapshots; a ListView creates children only for rows that fit.
        int size = View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY);
        widget.measure(size, size);
        widget.layout(0, 0, 2400, 2400);
        ListView list = widget.findViewById(R.id.widget_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * Starts the site stand-in once for this JVM, on a copy of its data file (its output goes to
     * target/site.log), and waits until it answers the pairing page for KEY, as the browser does.
     */
    static void site() throws Exception {
        // A system property marks the launch, so the process starts once per JVM even when several
        // test classes call site.
        if (System.getProperty("acme.site") == null) {
            System.setProperty("acme.site", "started");
            // The data file is copied so that tests rewriting it through WidgetDataTest.withData
            // never touch the file under stubs.
            Files.copy(Path.of("stubs/site/account.tsv"), DATA, REPLACE_EXISTING);
            Process site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/site/AcmeSite.java", DATA.toString())
                    .redirectErrorStream(true).redirectOutput(new File("target/site.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
        }
        // Connection errors are retried every 200 ms; after about 150 failures, some 30 seconds,
        // the last error is thrown.
        for (int tries = 0; ; tries++) {
            try {
                if (get("https://www.acme.example/app/widget?key=" + KEY) == 200) return;
            } catch (IOException exception) {
                if (tries > 150) throw exception;
            }
            Thread.sleep(200);
        }
    }

    static int get(String url) throws IOException {
        // Only the status code is read; the body is never consumed.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }
}

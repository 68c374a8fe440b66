/*
 * Builds a vertical screen in code for one widget. It has a button that replaces the account key,
 * a message line for failures, and one button for each view kind found in that widget's stored
 * snapshot. Choosing a kind saves it under the widget's id, redraws the widget and queues a
 * refresh before the screen closes. Linking saves the new key first and only then opens the
 * pairing page through WidgetBrowser.
 */
package it.torlenix.os;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Opened by the widget's settings button: links or relinks the account, and chooses which of the
 * authorized widget kinds this widget shows.
 */
public class WidgetSetupActivity extends Activity {
    private int id;
    private TextView message;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the id is INVALID_APPWIDGET_ID, so the snapshot lookup finds nothing
        // and no kind buttons appear; the id is kept in a field because choose needs it later.
        id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button link = new Button(this);
        // An empty stored key means no account was ever linked, and it only changes the label;
        // both labels run link().
        link.setText(WidgetStore.secret(this).isEmpty() ? "Collega il tuo account" : "Ricollega il tuo account");
        link.setOnClickListener(view -> link());
        layout.addView(link);
        message = new TextView(this);
        layout.addView(message);
        // The kinds the account authorized are the keys of the stored snapshot's views.
        JSONObject views = WidgetStore.snapshot(this, id).optJSONObject("views");
        if (views != null) for (Iterator<String> kinds = views.keys(); kinds.hasNext(); ) {
            String kind = kinds.next();
            JSONObject view = views.optJSONObject(kind);
            Button choice = new Button(this);
            // A kind whose entry is not an object, or has no title, is labelled with its raw key.
            choice.setText(view == null ? kind : view.optString("title", kind));
            choice.setOnClickListener(button -> choose(kind));
            layout.addView(choice);
        }
        setContentView(layout);
    }

    /** Stores a new random 64-hex account key and opens the pairing page that authorizes it. */
    private void link() {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder key = new StringBuilder();
        // Each byte becomes exactly two lowercase hex digits, since Formatter treats a negative
        // Byte as unsigned: -1 gives "ff" and 10 gives "0a", so 32 bytes always give 64
        // characters.
        for (byte value : random) key.append(String.format("%02x", value));
        // commit writes synchronously before the browser opens, so the new key stays saved even
        // when no browser can take the page and the message is shown instead.
        WidgetStore.prefs(this).edit().putString("secret", key.toString()).commit();
        try {
            WidgetBrowser.open(this, Uri.parse("https://www.acme.example/app/widget?key=" + key), false);
        } catch (ActivityNotFoundException exception) {
            message.setText("Nessun browser può aprire la pagina di collegamento");
        }
    }

    private void choose(String kind) {
        // The kind is written before the redraw, which is given only the widget id, so the redraw
        // already finds it.
        WidgetStore.prefs(this).edit().putString("kind-" + id, kind).commit();
        WidgetRenderer.update(this, id);
        WidgetJobService.schedule(this, true);
        finish();
    }
}

/*
 * Wraps one private preferences file that every widget component shares, with per-widget keys
 * suffixed by the widget id; reads fall back to defaults, so callers never receive null.
 */
package it.torlenix.os;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The widgets' preferences: kind-ID, month-ID, snapshot-ID and status-ID for each widget, and the
 * account key under "secret".
 */
final class WidgetStore {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("kear_widgets", Context.MODE_PRIVATE);
    }

    /** The stored snapshot, or an empty object when there is none or it cannot be read. */
    static JSONObject snapshot(Context context, int id) {
        try {
            // A missing entry parses as "{}", and stored text that is not valid JSON also yields
            // an empty object, so callers read fields with opt methods instead of handling errors.
            return new JSONObject(prefs(context).getString("snapshot-" + id, "{}"));
        } catch (JSONException exception) {
            return new JSONObject();
        }
    }

    static String kind(Context context, int id) {
        return prefs(context).getString("kind-" + id, "");
    }

    static String secret(Context context) {
        return prefs(context).getString("secret", "");
    }

    static void clearSnapshots(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Keys are gathered from the getAll map and removed through a single editor; apply writes
        // asynchronously, and kinds, months, statuses and the account key survive.
        for (String key : prefs(context).getAll().keySet()) if (key.startsWith("snapshot-")) editor.remove(key);
        editor.apply();
    }
}

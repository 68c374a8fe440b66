/*
 * Launches the web app and, on each resume while a widget is placed, requests an immediate widget
 * refresh. The launch address comes from the incoming intent only when it is an https link to one
 * of two allowed hosts; otherwise a fixed app address is used.
 */
package it.torlenix.os;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.net.Uri;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

public final class MainActivity extends LauncherActivity {
    @Override protected void onResume() {
        super.onResume();
        if (AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, KearWidgetProvider.class)).length > 0) WidgetJobService.schedule(this, true);
    }

    @Override protected Uri getLaunchingUrl() {
        Uri source = getIntent().getData();
        // Re-parsing the string yields a fresh Uri whose scheme, host, user info and port are
        // checked below; port -1 means none was given.
        Uri candidate = source == null ? null : Uri.parse(source.toString());
        if (candidate != null && "https".equalsIgnoreCase(candidate.getScheme())
                && ("os.acme.example".equalsIgnoreCase(candidate.getHost()) || "www.acme.example".equalsIgnoreCase(candidate.getHost()))
                && candidate.getUserInfo() == null
                && (candidate.getPort() == -1 || candidate.getPort() == 443)) return candidate;
        return Uri.parse("https://www.acme.example/app");
    }
}

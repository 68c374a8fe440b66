/*
 * Stand-in for android-browser-helper's LauncherActivity, the trusted web activity host, which no
 * registry reachable here serves. It does not rebuild the trusted web activity: when created it
 * opens getLaunchingUrl() in a browser as a plain view intent.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The selector sends the link to a browser rather than back to this app's own link filter.
        Intent view = new Intent(Intent.ACTION_VIEW, getLaunchingUrl());
        view.setSelector(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER));
        startActivity(view);
    }

    protected Uri getLaunchingUrl() {
        // Missing intent data gives null here; the library falls back to the manifest's default
        // URL.
        return getIntent().getData();
    }
}

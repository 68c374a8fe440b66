/*
 * Opens a widget pairing address in an external browser after checking that it is an https link to
 * a fixed host and path carrying a 64-character hex key. Browser packages are found by resolving a
 * generic web intent and are ordered with the default browser first. Each is tried in turn until
 * one starts: first as a Custom Tab unless skipped, then as a plain view intent. If none starts,
 * ActivityNotFoundException is thrown.
 */
package it.torlenix.os;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class WidgetBrowser {
    /**
     * A fresh probe intent is built for each query; its link only needs to be a generic https
     * address so that any web browser matches it.
     */
    static Intent browserProbe() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    static void open(Activity activity, Uri uri, boolean skipCustomTabs) {
        // String.valueOf turns a missing key parameter into the text null, which fails the hex
        // pattern, so a missing key is rejected like a bad one.
        if (!"https".equals(uri.getScheme()) || !"www.acme.example".equals(uri.getHost())
                || uri.getUserInfo() != null || uri.getPort() != -1
                || !"/app/widget".equals(uri.getPath())
                || !String.valueOf(uri.getQueryParameter("key")).matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid Acme pairing address");
        PackageManager packages = activity.getPackageManager();
        // A LinkedHashSet keeps insertion order and drops repeats, so the default browser added by
        // the first loop stays first and is not added again by the second.
        Set<String> candidates = new LinkedHashSet<>();
        ResolveInfo defaultBrowser = packages.resolveActivity(browserProbe(),
                PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> browsers = packages.queryIntentActivities(
                browserProbe(), PackageManager.MATCH_DEFAULT_ONLY);
        // The default browser goes first, then every other exported browser
        for (ResolveInfo resolved : browsers) {
            // Entries without activity info, not exported, or belonging to this app are skipped,
            // so the app is never chosen as its own browser.
            if (resolved.activityInfo == null || !resolved.activityInfo.exported
                    || activity.getPackageName().equals(resolved.activityInfo.packageName)) continue;
            if (defaultBrowser != null && defaultBrowser.activityInfo != null
                    && resolved.activityInfo.packageName.equals(defaultBrowser.activityInfo.packageName)) {
                candidates.add(resolved.activityInfo.packageName);
            }
        }
        for (ResolveInfo resolved : browsers) {
            if (resolved.activityInfo != null && resolved.activityInfo.exported
                    && !activity.getPackageName().equals(resolved.activityInfo.packageName)) {
                candidates.add(resolved.activityInfo.packageName);
            }
        }
        for (String browser : candidates) {
            // When a Custom Tab launch fails with ActivityNotFoundException or SecurityException,
            // the same browser is tried with a plain view intent before the next package.
            if (!skipCustomTabs) {
                Intent customTabs = new CustomTabsIntent.Builder()
                        .setShowTitle(true).setShareState(CustomTabsIntent.SHARE_STATE_OFF).build().intent;
                customTabs.setData(uri).setPackage(browser).addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    activity.startActivity(customTabs);
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {}
            }
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                        .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(browser));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        throw new ActivityNotFoundException("No browser can open Acme pairing");
    }
}

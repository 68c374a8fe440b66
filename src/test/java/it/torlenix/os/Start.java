/*
 * Runs the whole pairing flow once and prints what a user would see at each step, reusing the
 * helpers of AppTest, Host and WidgetSetupTest instead of asserting. The order matters: the key
 * exists only after the link button is tapped, and the kind buttons appear only once a refresh has
 * stored a snapshot.
 */
package it.torlenix.os;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host as a phone would (see the README): opens MainActivity from the launcher,
 * or with -Dlink=URL as an app link, places a widget, links it through the setup screen and the
 * site stand-in's pairing page, chooses the widget's first kind, refreshes it, and prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        String link = System.getProperty("link", "");
        // Without the link property the launcher intent is used, which opens the app's default
        // address.
        System.out.println("App opened: " + AppTest.opened(link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        int id = Host.place("");
        System.out.println("Widget placed: " + Host.shown(id));

        // A single default browser is installed first; otherwise link() would show its failure
        // message instead of starting the pairing page.
        WidgetSetupTest.browsers("org.browser");
        Intent settings = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity setup = Robolectric.buildActivity(WidgetSetupActivity.class, settings).setup().get();
        WidgetSetupTest.button(setup, "Collega il tuo account").performClick();
        String pairing = shadowOf(setup).getNextStartedActivity().getDataString();
        // The site starts only after the tap and then answers the pairing address with the freshly
        // generated key, as the browser would, before the refresh runs.
        Host.site();
        System.out.println("Browser opened " + pairing + ": the site answered " + Host.get(pairing));
        // This refresh stores the snapshot whose view kinds the reopened setup screen lists.
        WidgetJobService.refresh(Host.context());

        setup = Robolectric.buildActivity(WidgetSetupActivity.class, settings).setup().get();
        // The screen lists the link button, its message, then one button for each authorized kind.
        ((ViewGroup) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
        WidgetJobService.refresh(Host.context());
        System.out.println("Widget shows: " + Host.shown(id));
    }
}

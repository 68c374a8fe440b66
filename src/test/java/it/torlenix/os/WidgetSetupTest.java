/*
 * Checks WidgetBrowser's address rules and browser choice, then WidgetSetupActivity end to end.
 * browsers registers fake browser activities for the intent that WidgetBrowser.browserProbe builds
 * and marks the last one preferred for https links. It must therefore run before any open that is
 * expected to succeed. button finds a setup button by its label.
 */
package it.torlenix.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6 and 7: the setup screen and the pairing page. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSetupTest {
    /** Installs browsers, listed in this order; the last is the default, and "org.hidden" is not exported. */
    static void browsers(String... packages) {
        for (String name : packages) {
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = name;
            browser.activityInfo.name = "Browser";
            // Only org.hidden is marked unexported, giving one registered browser activity that
            // other apps cannot start.
            browser.activityInfo.exported = !name.equals("org.hidden");
            // Registering under the same probe that WidgetBrowser queries is what makes these
            // entries visible to it.
            shadowOf(Host.context().getPackageManager()).addResolveInfoForIntent(WidgetBrowser.browserProbe(), browser);
        }
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        // The preferred activity for browsable https views makes the last package the default
        // browser.
        Host.context().getPackageManager().addPreferredActivity(web, 0, null, new ComponentName(packages[packages.length - 1], "Browser"));
    }

    @Test public void pairingPageOpensOnlyValidAddressesInTheDefaultBrowserFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri pairing = Uri.parse("https://www.acme.example/app/widget?key=" + Host.KEY);
        // Each address breaks one rule: http scheme, another host, user info, an explicit port, a
        // different path, a different parameter name, and a key that is no longer 64 lowercase hex
        // characters.
        for (String bad : new String[] {"http://www.acme.example/app/widget?key=", "https://os.acme.example/app/widget?key=",
                "https://u@www.acme.example/app/widget?key=", "https://www.acme.example:443/app/widget?key=",
                "https://www.acme.example/app/widgets?key=", "https://www.acme.example/app/widget?id=", "https://www.acme.example/app/widget?key=A"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> WidgetBrowser.open(activity, Uri.parse(bad + Host.KEY), false));
        }
        // With no browser installed, even a valid address fails, with ActivityNotFoundException.
        assertThrows(ActivityNotFoundException.class, () -> WidgetBrowser.open(activity, pairing, false));

        // The app itself, an unexported browser and a non-default browser are all passed over in
        // favor of the default.
        browsers(activity.getPackageName(), "org.hidden", "org.other", "org.default");
        WidgetBrowser.open(activity, pairing, false);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.default", tab.getPackage());
        assertEquals(pairing, tab.getData());
        // With false the page opens as a Custom Tab, which carries the session extra.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        WidgetBrowser.open(activity, pairing, true);
        Intent plain = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.default", plain.getPackage());
        // With true, a plain view intent goes to the same default browser without the Custom Tab
        // session extra.
        assertFalse(plain.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    /** The setup screen's button with this text. */
    static View button(Activity setup, String text) {
        ViewGroup screen = (ViewGroup) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screen.getChildCount(); i++) {
            // Every child is read as a TextView; Buttons are TextViews, so the message line is
            // searched too.
            if (((TextView) screen.getChildAt(i)).getText().toString().equals(text)) return screen.getChildAt(i);
        }
        throw new AssertionError("no button " + text);
    }

    @Test public void setupLinksTheAccountAndChoosesAKind() {
        int id = Host.place("");
        Host.put("snapshot-" + id, "{'views':{'tasks':{'title':'Attività'},'agenda':{'title':'Agenda'}}}");
        Activity setup = Robolectric.buildActivity(WidgetSetupActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        button(setup, "Collega il tuo account").performClick();
        String first = WidgetStore.secret(Host.context());
        // The stored key has the 64 lowercase hex form that link() produces.
        assertTrue(first.matches("[a-f0-9]{64}"));
        // The key is saved even though no browser could open the pairing page.
        assertTrue(Host.texts(setup.findViewById(android.R.id.content)).contains("Nessun browser può aprire la pagina di collegamento"));

        browsers("org.default");
        button(setup, "Collega il tuo account").performClick();
        String key = WidgetStore.secret(Host.context());
        // Each tap replaces the key, so the page always carries the newest one.
        assertFalse(key.equals(first));
        assertEquals("https://www.acme.example/app/widget?key=" + key, shadowOf(setup).getNextStartedActivity().getDataString());

        // Jobs queued by placing the widget are cancelled, so the later check proves that the
        // choice itself queued a refresh.
        WidgetJobService.cancel(Host.context());
        button(setup, "Agenda").performClick();
        assertEquals("agenda", WidgetStore.kind(Host.context(), id));
        assertTrue(Host.shown(id).startsWith("Agenda | Account NOVA"));
        assertTrue(AppTest.refreshQueued());
        // Choosing a kind closes the screen.
        assertTrue(setup.isFinishing());
    }
}

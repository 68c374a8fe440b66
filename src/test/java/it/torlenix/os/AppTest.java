/*
 * Drives MainActivity with launch and link intents, and drives the notification service with web
 * notifications. Each test reads back which address the activity starts and whether the one-shot
 * widget refresh job is pending. The helpers opened and refreshQueued are also used by the other
 * test classes, so the whole suite relies on how they behave.
 */
package it.torlenix.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the launch and the web notifications. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** The address that MainActivity, started with this intent, opens. */
    static String opened(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // getNextStartedActivity removes the intent it returns, so each call reports only the
        // activity started since the previous read.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    static boolean refreshQueued() {
        // Only the one-shot refresh job id is checked; the periodic job that placing a widget
        // schedules has a different id.
        return Host.context().getSystemService(JobScheduler.class).getPendingJob(43211) != null;
    }

    @Test public void launchOpensOnlyAppLinksAsGiven() {
        // Accepted links are passed on unchanged, including one with an explicit default https
        // port.
        for (String link : new String[] {"https://os.acme.example/attivita/12?tab=note", "https://www.acme.example:443/app/chat"}) {
            assertEquals(link, opened(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        }
        // Plain http, a bare or lengthened host, user info and a non-default port all fall back to
        // the default app address instead of being forwarded.
        for (String link : new String[] {"http://os.acme.example/a", "https://acme.example/a", "https://os.acme.example.evil.example/a",
                "https://user@os.acme.example/a", "https://os.acme.example:8443/a"}) {
            assertEquals(link, "https://www.acme.example/app", opened(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        }
        assertEquals("https://www.acme.example/app", opened(new Intent(Intent.ACTION_MAIN)));
    }

    @Test public void comingBackRefreshesOnlyPlacedWidgets() {
        opened(new Intent(Intent.ACTION_MAIN));
        assertFalse(refreshQueued());
        Host.place("");
        // Placing a widget itself queues a refresh, so the job is cancelled here to prove that the
        // next launch queues it.
        WidgetJobService.cancel(Host.context());
        opened(new Intent(Intent.ACTION_MAIN));
        assertTrue(refreshQueued());
    }

    @Test public void notificationsArePostedWithBadgeAndRefreshWidgets() {
        KearNotificationService service = Robolectric.setupService(KearNotificationService.class);
        NotificationManager notifications = Host.context().getSystemService(NotificationManager.class);
        Notification web = new Notification.Builder(Host.context(), "web").setSmallIcon(android.R.drawable.stat_notify_chat).build();
        assertTrue(service.onNotifyNotificationWithChannel("site", 7, web, "Acme"));
        Notification posted = shadowOf(notifications).getNotification("site", 7);
        assertEquals(1, posted.number);
        assertEquals(Notification.BADGE_ICON_SMALL, posted.getBadgeIconType());
        // With no widget placed, a posted notification must not queue a refresh.
        assertFalse(refreshQueued());

        Host.place("");
        WidgetJobService.cancel(Host.context());
        shadowOf(notifications).setNotificationsEnabled(false);
        // When the app's notifications are switched off, the service returns false and skips the
        // refresh as well.
        assertFalse(service.onNotifyNotificationWithChannel("site", 8, web, "Acme"));
        assertFalse(refreshQueued());
        shadowOf(notifications).setNotificationsEnabled(true);
        assertTrue(service.onNotifyNotificationWithChannel("site", 8, web, "Acme"));
        assertTrue(refreshQueued());
    }
}

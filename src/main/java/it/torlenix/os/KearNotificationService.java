/*
 * Intercepts notifications delegated from the web app and rebuilds each one with a badge count of
 * one and the small badge icon before posting it. When posting succeeds and at least one widget is
 * placed, it also requests an immediate widget refresh.
 */
package it.torlenix.os;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.google.androidbrowserhelper.trusted.DelegationService;

public class KearNotificationService extends DelegationService {
    @Override public boolean onNotifyNotificationWithChannel(String platformTag, int platformId, Notification notification, String channelName) {
        Notification configured = Notification.Builder.recoverBuilder(this, notification)
                .setNumber(1).setBadgeIconType(Notification.BADGE_ICON_SMALL).build();
        boolean posted = super.onNotifyNotificationWithChannel(platformTag, platformId, configured, channelName);
        if (posted && AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, KearWidgetProvider.class)).length > 0) WidgetJobService.schedule(this, true);
        return posted;
    }
}

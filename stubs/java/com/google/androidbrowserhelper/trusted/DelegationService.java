/*
 * Stand-in for android-browser-helper's DelegationService, the service a browser binds to relay a
 * site's notifications, which no registry reachable here serves. The binder protocol is not
 * rebuilt; onNotifyNotificationWithChannel posts the notification in a channel of that name.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DelegationService extends Service {
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /** Returns whether the notification was posted: not when the user turned notifications off. */
    public boolean onNotifyNotificationWithChannel(String platformTag, int platformId, Notification notification, String channelName) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        // The channel id here is the name itself, where the library derives the id from the
        // lowercased name.
        manager.createNotificationChannel(new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(platformTag, platformId, Notification.Builder.recoverBuilder(this, notification).setChannelId(channelName).build());
        return true;
    }
}

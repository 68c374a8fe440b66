/*
 * Receives widget lifecycle and button broadcasts, keeps per-widget state in WidgetStore, redraws
 * through WidgetRenderer and triggers fetches through WidgetJobService. Per-widget preferences are
 * keyed by a prefix plus the widget id. The month-step buttons rewrite the stored month and drop
 * the old snapshot. Every button press marks the widget as updating, redraws it at once, then
 * schedules an immediate fetch that replaces the status and data.
 */
package it.torlenix.os;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.time.YearMonth;
import java.time.temporal.ChronoUnit;

public class KearWidgetProvider extends AppWidgetProvider {
    static final String REFRESH = "it.torlenix.os.WIDGET_REFRESH";
    static final String PREVIOUS = "it.torlenix.os.WIDGET_PREVIOUS";
    static final String NEXT = "it.torlenix.os.WIDGET_NEXT";

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) WidgetRenderer.update(context, id);
        WidgetJobService.schedule(context, true);
    }

    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        WidgetRenderer.update(context, id);
    }

    @Override public void onEnabled(Context context) {
        WidgetJobService.schedule(context, true);
    }

    @Override public void onDisabled(Context context) {
        WidgetJobService.cancel(context);
        WidgetStore.clearSnapshots(context);
    }

    /**
     * Removes the four keys stored per widget for each deleted id, leaving other widgets' entries
     * untouched.
     */
    @Override public void onDeleted(Context context, int[] ids) {
        for (int id : ids) WidgetStore.prefs(context).edit()
                .remove("kind-" + id).remove("month-" + id)
                .remove("snapshot-" + id).remove("status-" + id).apply();
    }

    @Override public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks, so the custom actions are handled only after it.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            WidgetRenderer.updateAll(context);
            WidgetJobService.schedule(context, true);
            return;
        }
        if (!REFRESH.equals(action) && !PREVIOUS.equals(action) && !NEXT.equals(action)) return;
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Button intents without a widget id default to -1 and are ignored.
        if (id < 0) return;
        if (!REFRESH.equals(action)) {
            // With the current month M, pressing NEXT from M+12 gives M+13, which is more than 12
            // months away, so the press is dropped and nothing is stored.
            YearMonth month = YearMonth.parse(WidgetRenderer.month(context, id))
                    .plusMonths(NEXT.equals(action) ? 1 : -1);
            // Navigation is limited to one year around the current month
            if (Math.abs(ChronoUnit.MONTHS.between(YearMonth.now(WidgetRenderer.ZONE), month)) > 12) return;
            // The snapshot fetched for the previous month is removed so its data is not kept under
            // the new month while the fetch runs.
            WidgetStore.prefs(context).edit().putString("month-" + id, month.toString())
                    .remove("snapshot-" + id).apply();
        }
        // The status is written before the redraw so the widget shows it is updating until the
        // scheduled job writes the update time or an error.
        WidgetStore.prefs(context).edit().putString("status-" + id, "Aggiornamento…").apply();
        WidgetRenderer.update(context, id);
        WidgetJobService.schedule(context, true);
    }
}

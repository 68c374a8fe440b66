/*
 * Supplies the rows of a widget's scrolling list. The factory reads the widget's kind and stored
 * snapshot, takes the array at views, then the kind, then rows, and hands each row to
 * WidgetRenderer.item. A missing level at any step yields an empty list.
 */
package it.torlenix.os;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetListService extends RemoteViewsService {
    @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each factory is bound to the widget id from the binding intent, and a missing id gives
        // -1.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        return new RemoteViewsFactory() {
            JSONArray rows = new JSONArray();
            String kind = "";

            // Loading in onCreate means the first getCount already reflects the stored snapshot.
            @Override public void onCreate() { onDataSetChanged(); }
            @Override public void onDataSetChanged() {
                kind = WidgetStore.kind(WidgetListService.this, appWidgetId);
                JSONObject views = WidgetStore.snapshot(WidgetListService.this, appWidgetId).optJSONObject("views");
                JSONObject current = views == null ? null : views.optJSONObject(kind);
                // optJSONArray returns null when rows is absent or not an array, and the next line
                // replaces that with an empty array.
                rows = current == null ? new JSONArray() : current.optJSONArray("rows");
                if (rows == null) rows = new JSONArray();
            }
            @Override public void onDestroy() { rows = new JSONArray(); }
            @Override public int getCount() { return rows.length(); }
            @Override public RemoteViews getViewAt(int position) { return WidgetRenderer.item(WidgetListService.this, rows.optJSONObject(position), kind); }
            // Returning null lets the list show its default loading view.
            @Override public RemoteViews getLoadingView() { return null; }
            @Override public int getViewTypeCount() { return 1; }
            @Override public long getItemId(int position) { return position; }
            @Override public boolean hasStableIds() { return true; }
        };
    }
}

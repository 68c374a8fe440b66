/*
 * Builds the RemoteViews for each home-screen widget instance from a JSON snapshot in WidgetStore
 * and wires its buttons to PendingIntents. update reads the snapshot, and render picks the entry
 * for the widget's stored kind. It then shows an empty state, draws a month grid through calendar,
 * or fills a list through item, either inline on Android 12+ or through WidgetListService below
 * that. Every URL opened in MainActivity first passes through launchUrl and safeUrl. Dates and
 * "today" are computed in the Europe/Rome zone and formatted in Italian.
 */
package it.torlenix.os;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetRenderer {
  /**
   * Every "today" check and every displayed time uses this fixed zone, not the device zone.
   */
  static final ZoneId ZONE = ZoneId.of("Europe/Rome");
  static final Locale IT = Locale.ITALIAN;

  /**
   * Gives the "yyyy-MM" form that month() stores and calendar parses back with YearMonth.parse.
   */
  static String currentMonth() {
    return YearMonth.now(ZONE).toString();
  }

  /**
   * Reads the per-widget key "month-<id>", falling back to the current month when nothing is
   * saved; calendar handles a stored value that fails to parse.
   */
  static String month(Context context, int id) {
    return WidgetStore.prefs(context).getString("month-"+id, currentMonth());
  }

  /**
   * Accepts only https on one of the two hosts, with no user info and the default or 443 port.
   * Anything else falls back to the app landing page, for example an http link, another host, or
   * an empty href with no scheme.
   */
  static Uri safeUrl(String raw) {
    Uri uri = Uri.parse(raw);
    if ("https".equals(uri.getScheme())
      && ("www.acme.example".equals(uri.getHost()) || "os.acme.example".equals(uri.getHost()))
      && uri.getUserInfo() == null
      && (uri.getPort() == -1 || uri.getPort() == 443)
    ) return uri;
    return Uri.parse("https://www.acme.example/app");
  }

  // Links into the app host are routed through /app/apri with the original target in "next".
  static Uri launchUrl(String raw) {
    Uri target = safeUrl(raw);
    // Links already on /app/apri, and links on the www host, pass through unchanged, so wrapping
    // never nests.
    if ("os.acme.example".equals(target.getHost()) && !"/app/apri".equals(target.getPath())) {
      String next = target.getEncodedPath();
      if (next == null || next.isEmpty()) next = "/";
      if (target.getEncodedQuery() != null) next += "?" + target.getEncodedQuery();
      if (target.getEncodedFragment() != null) next += "#" + target.getEncodedFragment();
      target = new Uri.Builder().scheme("https").authority("os.acme.example")
        .path("/app/apri").appendQueryParameter("next", next).build();
    }
    return target;
  }

  /**
   * The data URI is part of PendingIntent matching, so different destinations give separate
   * PendingIntents even when they share a request code.
   */
  static PendingIntent open(Context context, int request, String raw) {
    Uri data = launchUrl(raw);
    Intent intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(data);
    return PendingIntent.getActivity(context, request, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The per-id data URI and request code keep each widget's settings intent distinct, because
   * extras alone do not tell PendingIntents apart.
   */
  static PendingIntent configure(Context context, int id) {
    Intent intent = new Intent(context, WidgetSetupActivity.class)
      .setData(Uri.parse("kear://widget/config/"+id))
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    return PendingIntent.getActivity(context, id, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The data URI encodes both id and action, so refresh, previous and next broadcasts for the same
   * widget do not replace one another.
   */
  static PendingIntent action(Context context, int id, String action) {
    Intent intent = new Intent(context, KearWidgetProvider.class).setAction(action)
      .setData(Uri.parse("kear://widget/"+id+"/"+action))
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    return PendingIntent.getBroadcast(context, id, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void updateAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    for (int id : manager.getAppWidgetIds(new ComponentName(context, KearWidgetProvider.class)))
      update(context, id);
  }

  /**
   * The color argument is a resource id in both branches. On Android 12+ it is resolved when the
   * views are applied; earlier versions resolve it here with getColor.
   */
  static void textColor(Context context, RemoteViews views, int id, int color) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) views.setColor(id, "setTextColor", color);
    else views.setTextColor(id, context.getColor(color));
  }

  /**
   * Matches the exact hex string regardless of case; an empty or unknown value falls to
   * widget_task.
   */
  static int eventColor(String raw) {
    String color = raw.toUpperCase(Locale.ROOT);
    return switch (color) {
      case "#6CAEFF" -> R.color.widget_outlook;
      case "#6EC7AC" -> R.color.widget_appointment;
      case "#D6B04D", "#EEBB51" -> R.color.widget_report;
      case "#B3A0F2" -> R.color.widget_ticket;
      case "#61CB91" -> R.color.widget_chat;
      default -> R.color.widget_task;
    };
  }

  static void update(Context context, int id) {
    JSONObject payload = WidgetStore.snapshot(context, id);
    AppWidgetManager.getInstance(context).updateAppWidget(id, render(context, id, payload));
  }

  static RemoteViews render(Context context, int id, JSONObject payload) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.kear_widget);
    String kind = WidgetStore.kind(context, id);
    JSONObject widgets = payload.optJSONObject("views");
    // view is null when the payload has no "views" object or no entry for this widget's kind,
    // which selects the empty-state branch below.
    JSONObject view = widgets == null ? null : widgets.optJSONObject(kind);
    views.setOnClickPendingIntent(R.id.widget_settings, configure(context, id));
    views.setOnClickPendingIntent(R.id.widget_refresh, action(context, id, KearWidgetProvider.REFRESH));
    views.setTextViewText(R.id.widget_title, view == null ? "NOVA" : view.optString("title", "NOVA"));
    views.setTextViewText(R.id.widget_account, "Account NOVA");
    // optInt gives 0 for a missing count, so a present view with no count shows "0".
    views.setTextViewText(R.id.widget_count, view == null ? "" : String.valueOf(view.optInt("count")));
    views.setViewVisibility(R.id.widget_count, view == null ? View.GONE : View.VISIBLE);
    views.setTextViewText(R.id.widget_status,
      WidgetStore.prefs(context).getString("status-"+id, "Collega il tuo account"));
    // With no view, the destination is the landing page. The chat kind always opens the fixed chat
    // link, and other kinds use the view's href, where an empty href ends at the safeUrl fallback.
    String destination = view == null ? "https://www.acme.example/app"
      : kind.equals("chat") ? "https://os.acme.example/?chat" : view.optString("href");
    // All three targets get equal intents with request code id, so they share one PendingIntent.
    views.setOnClickPendingIntent(R.id.widget_open, open(context, id, destination));
    views.setOnClickPendingIntent(R.id.widget_title, open(context, id, destination));
    views.setOnClickPendingIntent(R.id.widget_root, open(context, id, destination));

    // The empty-state text depends on whether the stored status begins with "Aggiornamento".
    if (view == null) {
      views.setViewVisibility(R.id.widget_list, View.GONE);
      views.setViewVisibility(R.id.widget_empty, View.VISIBLE);
      String status = WidgetStore.prefs(context).getString("status-"+id, "");
      views.setTextViewText(R.id.widget_empty, status.startsWith("Aggiornamento")
        ? "Aggiornamento del widget…"
        : "Tocca ⚙ per collegare o scegliere un widget autorizzato");
      return views;
    }
    // Calendar widgets return before any list adapter or template is set.
    if (kind.equals("calendar")) {
      calendar(context, id, views, payload);
      return views;
    }
    JSONArray rows = view.optJSONArray("rows");
    if (rows == null) rows = new JSONArray();
    views.setEmptyView(R.id.widget_list, R.id.widget_empty);
    views.setTextViewText(R.id.widget_empty, "Nessun elemento da mostrare");
    // On Android 12+ the template must be mutable so each row's fill-in intent can add its data
    // URI; before Android 12, flag 0 leaves it mutable by default.
    int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    Intent template = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW);
    views.setPendingIntentTemplate(R.id.widget_list,
      PendingIntent.getActivity(context, id, template,
        PendingIntent.FLAG_UPDATE_CURRENT | mutable));
    // On Android 12+ the rows are built now from this payload. Older versions hand the list to
    // WidgetListService, whose per-widget data URI keeps each widget's service intent distinct.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      RemoteViews.RemoteCollectionItems.Builder builder = new RemoteViews.RemoteCollectionItems.Builder()
        .setHasStableIds(false).setViewTypeCount(1);
      for (int i = 0; i < rows.length(); i += 1) {
        // A row that is not a JSON object yields null, and item returns the bare layout for it.
        builder.addItem(i, item(context, rows.optJSONObject(i), kind));
      }
      views.setRemoteAdapter(R.id.widget_list, builder.build());
    } else {
      Intent service = new Intent(context, WidgetListService.class)
        .setData(Uri.parse("kear://list/"+id))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
      views.setRemoteAdapter(R.id.widget_list, service);
    }
    return views;
  }

  /**
   * Returns null for null, empty, the literal "null", or any parse failure. A space separator is
   * turned into 'T'.
   */
  static ZonedDateTime date(String raw) {
    try {
      if (raw == null || raw.isEmpty() || raw.equals("null")) return null;
      String normalized = raw.replace(' ', 'T');
      // A 10-character value is a date only, so it maps to the start of that day in ZONE.
      if (normalized.length() == 10)
        return LocalDate.parse(normalized).atStartOfDay(ZONE);
      // Timestamps without an offset are treated as UTC.
      Instant instant = Instant.parse(normalized.endsWith("Z")
        || normalized.substring(10).contains("+")
        || normalized.substring(10).contains("-") ? normalized : normalized + "Z");
      return instant.atZone(ZONE);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * With a null row the item layout is returned with its default contents.
   */
  static RemoteViews item(Context context, JSONObject row, String kind) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.kear_widget_item);
    if (row == null) return views;
    views.setTextViewText(R.id.item_title, row.optString("title"));
    views.setTextViewText(R.id.item_subtitle, row.optString("subtitle"));
    textColor(context, views, R.id.item_dot, eventColor(row.optString("color")));
    ZonedDateTime date = date(row.optString("date"));
    // Times today show as HH:mm and other dates as dd/MM.
    String time = date == null ? "" : date.format(DateTimeFormatter.ofPattern(
      date.toLocalDate().equals(LocalDate.now(ZONE)) ? "HH:mm" : "dd/MM", IT));
    // Agenda rows add a weekday-and-date label and always show the clock time, or the all-day text
    // when allDay is true.
    if (kind.equals("agenda") && date != null) {
      views.setViewVisibility(R.id.item_day, View.VISIBLE);
      views.setTextViewText(R.id.item_day, date.format(DateTimeFormatter.ofPattern("EEEE d MMMM", IT)));
      time = row.optBoolean("allDay") ? "Tutto il giorno" : date.format(DateTimeFormatter.ofPattern("HH:mm", IT));
    }
    // A positive count is appended, e.g. "09:30  • 4".
    if (row.optInt("count") > 0) time += "  • "+row.optInt("count");
    views.setTextViewText(R.id.item_time, time);
    // Only the data is filled in; MainActivity and ACTION_VIEW come from the list's template.
    Intent fill = new Intent().setData(launchUrl(row.optString("href")));
    views.setOnClickFillInIntent(R.id.item_root, fill);
    return views;
  }

  static void calendar(Context context, int id, RemoteViews views, JSONObject payload) {
    views.setViewVisibility(R.id.widget_list, View.GONE);
    views.setViewVisibility(R.id.widget_empty, View.GONE);
    views.setViewVisibility(R.id.widget_calendar, View.VISIBLE);
    views.setViewVisibility(R.id.widget_month_controls, View.VISIBLE);
    YearMonth displayMonth;
    try {
      // A stored month that does not parse falls back to the current month.
      displayMonth = YearMonth.parse(month(context, id));
    } catch (Exception ignored) {
      displayMonth = YearMonth.now(ZONE);
    }
    views.setTextViewText(R.id.widget_month,
      displayMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", IT)));
    views.setViewVisibility(R.id.widget_count, View.GONE);
    views.setOnClickPendingIntent(R.id.widget_previous, action(context, id, KearWidgetProvider.PREVIOUS));
    views.setOnClickPendingIntent(R.id.widget_next, action(context, id, KearWidgetProvider.NEXT));
    views.removeAllViews(R.id.widget_calendar);
    RemoteViews weekdays = new RemoteViews(context.getPackageName(), R.layout.kear_widget_weekdays);
    views.addView(R.id.widget_calendar, weekdays);

    // The grid starts on the Monday of the week containing the first of the month.
    LocalDate first = displayMonth.atDay(1);
    // getValue runs from 1 for Monday to 7 for Sunday, so subtracting value minus one steps back
    // to Monday.
    LocalDate gridStart = first.minusDays(first.getDayOfWeek().getValue() - 1L);
    JSONArray events = payload.optJSONArray("events");
    if (events == null) events = new JSONArray();
    int leading = displayMonth.atDay(1).getDayOfWeek().getValue() - 1;
    // Gives the ceiling of (leading + length) / 7. A 31-day month starting on Sunday gives
    // (6+31+6)/7 = 6 rows, and a 28-day month starting on Monday gives (0+28+6)/7 = 4.
    int weekCount = ((leading + displayMonth.lengthOfMonth()) + 6) / 7;
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // A widget is treated as tall only when its reported minimum height is at least 400; a missing
    // option counts as 320.
    int height = manager.getAppWidgetOptions(id)
      .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 320);
    boolean tallWidget = height >= 400;
    for (int week = 0; week < weekCount; week += 1) {
      RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.kear_widget_week);
      for (int day = 0; day < 7; day += 1) {
        LocalDate date = gridStart.plusDays(week * 7L + day);
        RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.kear_widget_day);
        cell.setTextViewText(R.id.day_number, String.valueOf(date.getDayOfMonth()));
        textColor(context, cell, R.id.day_number, date.equals(LocalDate.now(ZONE))
          ? R.color.widget_today
          : date.getMonthValue() == displayMonth.getMonthValue() ? R.color.widget_text : R.color.widget_other_day);
        int shown = 0;
        // Every event is scanned for each cell and matched when its "day" equals the ISO date
        // string. Counting continues past two, so shown holds the day's total.
        for (int i = 0; i < events.length(); i += 1) {
          JSONObject event = events.optJSONObject(i);
          if (event == null || !event.optString("day").equals(date.toString())) continue;
          shown += 1;
          if (shown > 2) continue;
          int eventView = shown == 1 ? R.id.day_first : R.id.day_second;
          cell.setTextViewText(eventView, event.optString("title"));
          textColor(context, cell, eventView, eventColor(event.optString("color")));
          // shown is 1 or 2, so 14w+2d+shown is distinct per slot and at most 84 for week 5, day
          // 6, keeping these codes under id*1000+100.
          cell.setOnClickPendingIntent(eventView,
            open(context, id*1000+week*14+day*2+shown, event.optString("href")));
        }
        // Unused event lines are hidden so empty cells show only the number.
        if (shown == 0) cell.setViewVisibility(R.id.day_first, View.GONE);
        if (shown < 2) cell.setViewVisibility(R.id.day_second, View.GONE);
        // Short widgets keep one event line and put the extra count on the number, so three events
        // show as "12 +2".
        if (!tallWidget) {
          cell.setViewVisibility(R.id.day_second, View.GONE);
          if (shown > 1) cell.setTextViewText(R.id.day_number, date.getDayOfMonth()+" +"+(shown-1));
        }
        // With more than two events, the second line becomes a count of the rest that opens the
        // day view, e.g. four events give "+3 elementi". In short widgets this line stays hidden.
        if (shown > 2) {
          cell.setTextViewText(R.id.day_second, "+"+(shown-1)+" elementi");
          cell.setOnClickPendingIntent(R.id.day_second,
            open(context, id*100+week*7+day, "https://os.acme.example/calendario?date="+date+"&view=day"));
        }
        // Tapping the day number always opens the day view for that date.
        cell.setOnClickPendingIntent(R.id.day_number,
          open(context, id*100+week*7+day, "https://os.acme.example/calendario?date="+date+"&view=day"));
        row.addView(R.id.week_root, cell);
      }
      views.addView(R.id.widget_calendar, row);
    }
  }

}

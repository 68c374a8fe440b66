/*
 * Schedules and runs the background refresh of every placed widget. A persisted periodic job and a
 * one-off immediate job share this service. Each run fetches the data each widget needs through
 * WidgetApi, stores the snapshot and status text per widget, and redraws it. Runs are queued on
 * one static background thread, so two refreshes never overlap inside this process.
 */
package it.torlenix.os;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class WidgetJobService extends JobService {
    /**
     * These are fixed job ids, so scheduling the same id again replaces the pending job with that
     * id instead of adding another.
     */
    private static final int PERIODIC = 43210;
    private static final int IMMEDIATE = 43211;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    static boolean schedule(Context context, boolean immediate) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler == null) return false;
            ComponentName component = new ComponentName(context, WidgetJobService.class);
            // Checking for a pending periodic job first avoids rescheduling it, which would
            // restart its 30-minute period on every call.
            boolean periodicReady = scheduler.getPendingJob(PERIODIC) != null;
            if (!periodicReady) periodicReady = scheduler.schedule(new JobInfo.Builder(PERIODIC, component)
                    .setPeriodic(30 * 60 * 1000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true).build()) == JobScheduler.RESULT_SUCCESS;
            if (!immediate) return periodicReady;
            // The result is true only when both jobs are in place; for example, a scheduled
            // immediate job with a failed periodic job still returns false.
            return scheduler.schedule(new JobInfo.Builder(IMMEDIATE, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(0).build()) == JobScheduler.RESULT_SUCCESS && periodicReady;
        } catch (RuntimeException exception) {
            Log.w("KEARWidgets", "Widget scheduling unavailable: " + exception.getClass().getSimpleName());
            return false;
        }
    }

    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC);
        scheduler.cancel(IMMEDIATE);
    }

    static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, KearWidgetProvider.class));
        String secret = WidgetStore.secret(context);
        Map<String, JSONObject> snapshots = new HashMap<>();
        for (int id : ids) {
            // Calendar widgets fetch the month they are navigated to; every other kind fetches the
            // current month.
            String month = WidgetStore.kind(context, id).equals("calendar")
                    ? WidgetRenderer.month(context, id) : WidgetRenderer.currentMonth();
            try {
                JSONObject data = snapshots.get(month);
                // Results are cached per month for this run, so two calendar widgets on the same
                // month plus one other widget on the current month cost at most two requests.
                if (data == null) snapshots.put(month, data = WidgetApi.fetch(secret, month));
                // Stop if the account was relinked while fetching
                if (!secret.equals(WidgetStore.secret(context))) return;
                // commit writes synchronously, so the redraw below reads the new snapshot and
                // status.
                WidgetStore.prefs(context).edit()
                        .putString("snapshot-" + id, data.toString())
                        .putString("status-" + id, "Aggiornato alle " + ZonedDateTime.now(WidgetRenderer.ZONE).format(DateTimeFormatter.ofPattern("HH:mm")))
                        .commit();
            } catch (Exception exception) {
                // A relink during a failed request also ends the run, so an error caused by the
                // old secret is not written over the new account's state.
                if (!secret.equals(WidgetStore.secret(context))) return;
                // Expired, from a malformed secret or a 401/403 reply, asks the user to relink
                // through settings; any other failure points to the retry button.
                WidgetStore.prefs(context).edit().remove("snapshot-" + id).putString("status-" + id,
                        exception instanceof WidgetApi.Expired ? "Ricollega il tuo account · ⚙" : "Connessione non disponibile · ↻").commit();
            }
            WidgetRenderer.update(context, id);
            // Before Android 12, the list collection is told its data changed so that
            // WidgetListService reloads the rows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) manager.notifyAppWidgetViewDataChanged(id, R.id.widget_list);
        }
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        // Work moves off the main thread, and jobFinished is reached even when refresh throws;
        // false means the finished job is not rescheduled.
        executor.execute(() -> { try { refresh(this); } finally { jobFinished(parameters, false); } });
        // Returning true tells the system the job keeps running until jobFinished is called.
        return true;
    }

    /**
     * Returning true asks the system to reschedule a job that was stopped before it finished.
     */
    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}

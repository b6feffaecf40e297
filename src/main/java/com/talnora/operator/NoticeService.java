/*
 * Foreground service that polls the server's state every 30 seconds. It posts a system
 * notification for each new unread item, at most 10 per poll. Ids already shown are kept in the
 * "seen" preference set, so restarts do not repeat them. Polling stops the service when no token
 * is stored or the server answers 401.
 */
package com.talnora.operator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeService extends Service {
    private static final String TAG = "TalnoraNotice";
    private Api api;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guards against starting a second polling schedule when onStartCommand runs again.
     */
    private boolean running;

    @Override public void onCreate() {
        super.onCreate();
        api = new Api(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // A low-importance channel carries the persistent status notification. A high-importance
        // channel carries the item alerts.
        manager.createNotificationChannel(new NotificationChannel("connection", "Talnora bağlantısı", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("deliveries", "Talnora teslim bildirimleri", NotificationManager.IMPORTANCE_HIGH));
    }

    /**
     * Every notification shares this intent, which brings MainActivity forward instead of stacking
     * a new copy.
     */
    private PendingIntent open() {
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // If entering the foreground fails, the service stops and returns START_NOT_STICKY so
            // the system does not recreate it.
            startForeground(1, new Notification.Builder(this, "connection")
                    .setSmallIcon(R.drawable.ic_wifi).setColor(Ui.CHROME).setContentTitle("Talnora")
                    .setContentText("Teslim bildirimleri izleniyor").setContentIntent(open()).setOngoing(true).build());
        } catch (RuntimeException e) {
            Log.w(TAG, "Notification service could not start", e);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!running) {
            running = true;
            // Starts at once, then waits 30 seconds after each poll finishes, so polls never
            // overlap.
            worker.scheduleWithFixedDelay(this::poll, 0, 30, TimeUnit.SECONDS);
        }
        return START_STICKY;
    }

    private void poll() {
        if (api.secure("token").isEmpty()) { stopSelf(); return; }
        try {
            JSONObject state = api.call("GET", "state", null);
            JSONArray notifications = Api.a(state, "notifications");
            // Copied because the set returned by getStringSet must not be modified in place.
            Set<String> seen = new HashSet<>(api.prefs.getStringSet("seen", new HashSet<>()));
            int shown = 0;
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject item = notifications.getJSONObject(i);
                String id = Api.s(item, "id");
                // Skips items that have no id, are read, or were already seen. At most 10 are
                // shown per poll, and the rest stay unseen for later polls. For example, 15 new
                // items give 10 now and 5 thirty seconds later.
                if (id.isEmpty() || Api.b(item, "read") || seen.contains(id) || shown >= 10) continue;
                seen.add(id); shown++;
                String text = Api.s(item, "text");
                // The notification id comes from the item id's hash, so reposting the same item
                // replaces its notification.
                getSystemService(NotificationManager.class).notify(id.hashCode(), new Notification.Builder(this, "deliveries")
                        .setSmallIcon(R.drawable.ic_delivery).setColor(Ui.ACCENT).setContentTitle("Talnora bildirimi")
                        .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                        .setContentIntent(open()).setAutoCancel(true).build());
            }
            // Past 1000 entries the set is rebuilt from the ids in this response. It stays
            // bounded, and items still listed are not announced again.
            if (seen.size() > 1000) {
                seen.clear();
                for (int i = 0; i < notifications.length(); i++) {
                    String id = Api.s(notifications.optJSONObject(i), "id");
                    if (!id.isEmpty()) seen.add(id);
                }
            }
            api.prefs.edit().putStringSet("seen", seen).apply();
        } catch (Api.Failure failure) {
            // A 401 ends the service. Other failures are logged, and the next scheduled poll
            // retries.
            if (failure.status == 401) stopSelf();
            else Log.w(TAG, "Notification request failed: " + failure.status);
        } catch (Exception e) {
            Log.w(TAG, "Notification polling failed", e);
        }
    }

    @Override public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}

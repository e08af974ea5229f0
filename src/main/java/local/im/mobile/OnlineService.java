/*
 * Keeps the session online while the app is hidden. MainActivity hands it snapshots of the session
 * (token, origin, visible, messages, sound, baseline, unread, connected) through sync. It holds an
 * ongoing notification, and while the activity is hidden or the page reports no live connection it
 * asks the server every 30 seconds, off the UI thread, for the messages after the baseline. Each new
 * one moves the baseline up and, when message notifications are on, is posted as a notification
 * whose tap opens MainActivity with its room in the im_room extra.
 */
package local.im.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OnlineService extends Service {
    private static final int ONLINE_NOTICE = 7400;
    private static final String ONLINE_CHANNEL = "im_online", MESSAGE_CHANNEL = "im_messages",
            SILENT_CHANNEL = "im_messages_silent";
    private ScheduledExecutorService worker;
    private ScheduledFuture<?> polling;
    // The last snapshot and the newest message id seen, shared with the worker thread.
    private Intent session;
    private long baseline;

    /** The page's setBackgroundOnlineEnabled writes this flag; it is on until the page turns it off. */
    static boolean enabled(Context context) {
        return context.getSharedPreferences("im_background", MODE_PRIVATE).getBoolean("enabled", true);
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, OnlineService.class));
    }

    /** A hidden activity may no longer start a plain service from API 26, so it asks for a foreground one. */
    static void sync(Context context, Intent snapshot, boolean visible) {
        if (!visible && Build.VERSION.SDK_INT >= 26) context.startForegroundService(snapshot);
        else context.startService(snapshot);
    }

    @Override public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadScheduledExecutor();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel silent = new NotificationChannel(SILENT_CHANNEL, "新消息（静音）", NotificationManager.IMPORTANCE_DEFAULT);
            silent.setSound(null, null);
            notices().createNotificationChannels(Arrays.asList(
                    new NotificationChannel(ONLINE_CHANNEL, "后台在线", NotificationManager.IMPORTANCE_LOW),
                    new NotificationChannel(MESSAGE_CHANNEL, "新消息", NotificationManager.IMPORTANCE_HIGH), silent));
        }
    }

    /**
     * Takes the new snapshot, and asks the server while the activity is hidden or the page has no
     * live connection. The baseline never moves down.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(ONLINE_NOTICE, builder(ONLINE_CHANNEL).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Hi Chat").setContentText("Hi Chat 正在后台保持在线").setOngoing(true)
                .setContentIntent(open(0, new Intent(this, MainActivity.class))).build());
        synchronized (this) {
            session = intent;
            baseline = Math.max(baseline, intent.getLongExtra("baseline", 0));
        }
        boolean ask = !intent.getBooleanExtra("visible", true) || !intent.getBooleanExtra("connected", false);
        if (ask && polling == null) polling = worker.scheduleWithFixedDelay(this::poll, 0, 30, TimeUnit.SECONDS);
        else if (!ask && polling != null) {
            polling.cancel(false);
            polling = null;
        }
        return START_REDELIVER_INTENT;
    }

    @Override public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** Runs on the worker. A failed or refused answer posts nothing, and the next round tries again. */
    private void poll() {
        Intent snapshot;
        long after;
        synchronized (this) {
            snapshot = session;
            after = baseline;
        }
        HttpURLConnection connection = null;
        try {
            URI endpoint = new URI(snapshot.getStringExtra("origin")).resolve("/api/notifications?after=" + after);
            connection = (HttpURLConnection) endpoint.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", "Bearer " + snapshot.getStringExtra("token"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (var input = connection.getInputStream()) {
                byte[] bytes = new byte[8192];
                for (int count; (count = input.read(bytes)) != -1; ) body.write(bytes, 0, count);
            }
            JSONArray messages = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("messages");
            for (int index = 0; index < messages.length(); index++) {
                JSONObject message = messages.getJSONObject(index);
                long id = message.getLong("id");
                synchronized (this) {
                    if (id <= baseline) continue;
                    baseline = id;
                }
                if (snapshot.getBooleanExtra("messages", false)) notifyMessage(snapshot, message);
            }
        } catch (IOException | JSONException | URISyntaxException | RuntimeException ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void notifyMessage(Intent snapshot, JSONObject message) {
        boolean sound = snapshot.getBooleanExtra("sound", true);
        Notification.Builder notice = builder(sound ? MESSAGE_CHANNEL : SILENT_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(message.optString("chatName"))
                .setContentText(message.optString("preview"))
                .setAutoCancel(true)
                .setNumber(snapshot.getIntExtra("unread", 0))
                .setContentIntent(open(MainActivity.MESSAGE_NOTICE, new Intent(this, MainActivity.class)
                        .putExtra("im_room", message.optLong("roomId"))));
        if (sound && Build.VERSION.SDK_INT < 26) notice.setDefaults(Notification.DEFAULT_SOUND);
        notices().notify(MainActivity.MESSAGE_NOTICE, notice.build());
    }

    private PendingIntent open(int request, Intent activity) {
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, request, activity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification.Builder builder(String channel) {
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, channel) : new Notification.Builder(this);
    }

    private NotificationManager notices() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}

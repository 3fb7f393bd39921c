/*
 * Runs as a foreground service that polls a server every ten seconds and posts a high-priority
 * alert when the server reports something new. onCreate creates both notification channels, enters
 * the foreground and starts a main-looper task that reschedules itself. Each tick hands the
 * network work to a new thread, which reads the credentials and cursor stored by the plugin, POSTs
 * them as JSON and, after a 2xx reply, moves the stored cursor forward. pollInProgress keeps at
 * most one request running at a time, and the stopped flag set in onDestroy blocks new requests
 * and any late cursor write.
 */
package com.galsadex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MoonPollingService extends Service {
  private static final String TAG = "MoonPollingService";
  private static final String CHANNEL_ID = "moon_fg";
  /**
   * Milliseconds between ticks; a request lasting longer than this makes the following ticks skip
   * rather than overlap.
   */
  private static final long POLL_INTERVAL = 10_000L;

  private static final String ALERT_CHANNEL_ID = "moon_alerts";
  private static final int ALERT_NOTIFICATION_ID = 2002;

  /**
   * Package-visible so the plugin writes the cursor under the same key the service reads.
   */
  static final String PREF_SINCE = "poll_since";

  private final AtomicBoolean pollInProgress = new AtomicBoolean(false);
  private Handler handler;
  private Runnable pollTask;
  /**
   * Volatile because onDestroy sets it on the main thread while worker threads read it.
   */
  private volatile boolean stopped;

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i(TAG, "onCreate()");
    createNotificationChannel();
    createAlertChannel();
    Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("GalsaDex")
        .setContentText("Foreground polling active")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .build();
    // Id 1001 differs from the alert id 2002, so alerts never replace the ongoing notification.
    startForeground(1001, n);
    handler = new Handler(Looper.getMainLooper());
    pollTask = () -> {
      Log.i(TAG, "poll tick");
      doPoll();
      // doPoll returns at once because the request runs on its own thread, so the main looper is
      // never blocked for the length of a request.
      handler.postDelayed(pollTask, POLL_INTERVAL);
    };
    handler.post(pollTask);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // If the system kills the service, START_STICKY lets it be recreated, and onCreate then starts
    // the polling loop again.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "onDestroy()");
    stopped = true;
    // This stops future ticks, but a worker thread already running still finishes; the stopped
    // check before the cursor write keeps it from saving state.
    if (handler != null && pollTask != null) handler.removeCallbacks(pollTask);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Log.i(TAG, "createNotificationChannel()");
      NotificationChannel ch = new NotificationChannel(
          CHANNEL_ID, "Moon foreground", NotificationManager.IMPORTANCE_LOW);
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) nm.createNotificationChannel(ch);
    }
  }

  private void doPoll() {
    if (stopped) return;
    // If the previous request still holds the flag, this tick is dropped, not queued.
    if (!pollInProgress.compareAndSet(false, true)) return;
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Values are cast to the types the plugin writes; a value stored under another type throws
        // ClassCastException, which the outer catch logs before the tick is skipped.
        Map<String, ?> raw = prefs.getAll();
        String apiBase = (String) raw.get("apiBase");
        String token   = (String) raw.get("token");
        Long since     = (Long)   raw.get(PREF_SINCE);
        // Returning here still runs finally, so the in-progress flag is released.
        if (stopped || apiBase == null || apiBase.isEmpty() || token == null || token.isEmpty()) return;
        // Seconds, not milliseconds, matching the unit stored back as the cursor.
        long pollStartedAt = System.currentTimeMillis() / 1000L;
        // For example, with the stored 0 and pollStartedAt 5000, the request sends since=5000.
        long sinceVal = (since != null && since > 0) ? since : pollStartedAt;

        String urlStr = apiBase + "/api/poll";
        Log.i(TAG, "poll: POST " + urlStr + " since=" + sinceVal + " tokenLen=" + token.length());
        URL url = new URL(urlStr);
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        JSONObject body = new JSONObject();
        body.put("token", token);
        body.put("since", sinceVal);
        body.put("historyVersion", 1);
        byte[] out = body.toString().getBytes("UTF-8");
        OutputStream os = conn.getOutputStream();
        os.write(out);
        os.flush();
        os.close();

        int code = conn.getResponseCode();
        // Non-2xx replies are read from the error stream, so their bodies are logged as well.
        InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        String resp = sb.toString();
        Log.i(TAG, "poll: http=" + code + " body=" + resp);

        boolean hasNew = false;
        try {
          JSONObject json = new JSONObject(resp);
          // A body that fails to parse leaves hasNew false, but a 2xx reply still moves the cursor
          // forward.
          hasNew = json.optBoolean("hasNew", false);
        } catch (Exception parseEx) {
          Log.w(TAG, "poll: failed to parse json", parseEx);
        }

        if (code >= 200 && code < 300 && !stopped) {
          // The cursor is set to the time this poll started, not when it ended; for a poll that
          // starts at 100 and ends at 103, the next request sends since=100, which covers anything
          // that arrived during the request.
          prefs.edit().putLong(PREF_SINCE, pollStartedAt).apply();
          if (hasNew) {
            showNewMessageNotification();
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "poll error", e);
      } finally {
        if (conn != null) conn.disconnect();
        pollInProgress.set(false);
      }
    }).start();
  }

  private void createAlertChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(
          ALERT_CHANNEL_ID, "GalsaDex alerts", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("New messages and calls");
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) nm.createNotificationChannel(ch);
    }
  }

  private void showNewMessageNotification() {
    PendingIntent pi = buildOpenAppPendingIntent();
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_dialog_email)
        .setContentTitle("GalsaDex")
        .setContentText("New message")
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pi);
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // A fixed id means a new alert replaces the previous one instead of stacking.
    if (nm != null) nm.notify(ALERT_NOTIFICATION_ID, b.build());
    Log.i(TAG, "alert notification shown");
  }

  private PendingIntent buildOpenAppPendingIntent() {
    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // Falls back to an explicit intent for MainActivity when the package has no launch intent.
    if (intent == null) intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // With request code 0 and FLAG_UPDATE_CURRENT, every alert reuses and updates the same
    // PendingIntent.
    return PendingIntent.getActivity(this, 0, intent, flags);
  }
}

/*
 * Plays the web page once against a live server. It grants notifications if asked, saves token and
 * apiBase from system properties and starts the service by hand. It then advances the looper 10 s
 * of simulated time for every 10 s of wall time, printing each new notification, until -Dseconds
 * (default 60) pass, and then stops.
 */
package com.galsadex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Not a test: runs the app against -DapiBase with -Dtoken for -Dseconds, playing the web page (README). */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
  @Test
  public void run() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    PluginCall call = activity.call("MoonFg", "ensureNotifications", new JSONObject());
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // This is null when the permission is already granted, because then the plugin makes no
    // request.
    if (request != null) {
      // The user taps Allow.
      shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }
    System.out.println("ensureNotifications: " + call.getResult());
    // since is not sent, so the plugin saves 0 for it.
    JSONObject state = new JSONObject().put("token", System.getProperty("token")).put("apiBase", System.getProperty("apiBase"));
    System.out.println("setState: " + activity.call("MoonFg", "setState", state).getResult());
    System.out.println("start: " + activity.call("MoonFg", "start", new JSONObject()).getResult());
    ServiceController<MoonPollingService> service =
        Robolectric.buildService(MoonPollingService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);

    List<Notification> seen = new ArrayList<>();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000L;
    // Runs the tasks already due, so the first poll starts before the loop.
    looper.idle();
    while (true) {
      // Gives the poll begun by the last advance a second of real time before notifications are
      // read.
      Thread.sleep(1000);
      for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
        if (seen.contains(n)) continue;
        seen.add(n);
        System.out.println("notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
            + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
      // With the default 60 s, the loop scans at about 1, 11, … 61 s, which gives seven scans and
      // six 10 s advances.
      if (System.currentTimeMillis() >= end) break;
      Thread.sleep(9000);
      looper.idleFor(Duration.ofSeconds(10));
    }
    System.out.println("stop: " + activity.call("MoonFg", "stop", new JSONObject()).getResult());
    // Under Robolectric, stop only records the request, so the service is destroyed by hand.
    service.destroy();
  }
}

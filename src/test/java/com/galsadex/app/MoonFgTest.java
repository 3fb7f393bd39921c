/*
 * Drives the MoonFg plugin through the bridge and MoonPollingService under Robolectric, against a
 * MoonServer on the loopback address. Each test gets a fresh activity, server and preferences.
 * start() turns the intent the plugin handed to Android into a running service. tick() advances
 * the paused main looper so that due polls fire, then waits for the poll to end. Tests change the
 * state with setState between ticks, and the next poll uses the new values.
 */
package com.galsadex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.getcapacitor.PluginCall;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import server.MoonServer;

/** The page's calls through the bridge, the service as Android creates it, and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoonFgTest {
  /**
   * Port 0 lets the OS choose a free port, and apiBase below reads it back, so this field must
   * stay first.
   */
  private final MoonServer server = new MoonServer(0);
  private final String apiBase = "http://127.0.0.1:" + server.port();
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final NotificationManager notifications = activity.getSystemService(NotificationManager.class);
  /**
   * This is null until start() runs, and tick() reads the service, so tick() must only follow
   * start().
   */
  private ServiceController<MoonPollingService> service;

  /**
   * The constructor is declared only because the field initialisers, such as the MoonServer
   * constructor, can throw checked exceptions.
   */
  public MoonFgTest() throws Exception {}

  @After
  public void stopServer() {
    server.stop();
  }

  private PluginCall call(String method, JSONObject options) throws Exception {
    return activity.call("MoonFg", method, options);
  }

  private void setState(String token, long since, String apiBase) throws Exception {
    call("setState", new JSONObject().put("token", token).put("since", since).put("apiBase", apiBase));
  }

  private Map<String, ?> prefs() {
    return PreferenceManager.getDefaultSharedPreferences(activity).getAll();
  }

  /** Calls MoonFg.start() and creates and starts the service that the app asked Android for. */
  private void start() throws Exception {
    assertEquals("resolved", call("start", new JSONObject()).getResult());
    // Robolectric only records the started intent, so the service is created and given
    // startCommand (flags 0, start id 1) here by hand.
    service = Robolectric.buildService(MoonPollingService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
  }

  /** Runs the main looper on by the given time and waits until the poll it started has ended. */
  private void tick(long seconds) throws Exception {
    // idleFor runs every task due within that span of simulated time, so tick(0) runs only what is
    // already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    Field field = MoonPollingService.class.getDeclaredField("pollInProgress");
    field.setAccessible(true);
    // pollInProgress is private, so it is read by reflection, and the loop below waits while it is
    // set.
    AtomicBoolean inProgress = (AtomicBoolean) field.get(service.get());
    // The loop waits at most 300 × 50 ms, which is 15 s, then returns even if the poll is still
    // running.
    for (int i = 0; inProgress.get() && i < 300; i++) Thread.sleep(50);
  }

  @Test
  public void mainActivityIsTheLauncherAndAnswersForMoonFg() throws Exception {
    assertEquals(MainActivity.class.getName(),
        activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
    assertEquals("resolved", call("stop", new JSONObject()).getResult());
  }

  @Test
  public void setStateSavesWhereTheServiceReadsAndAMissingSinceAsZero() throws Exception {
    // org.json accepts unquoted keys and single quotes here. The since value fits in an int, yet
    // it must be saved as a Long to equal 1765000000L.
    assertEquals("resolved", call("setState", new JSONObject("{token: 'tok', since: 1765000000, apiBase: 'http://h'}")).getResult());
    assertEquals("tok", prefs().get("token"));
    assertEquals(1765000000L, prefs().get(MoonPollingService.PREF_SINCE));
    assertEquals("http://h", prefs().get("apiBase"));

    call("setState", new JSONObject("{token: 'tok', apiBase: 'http://h'}"));
    assertEquals(0L, prefs().get(MoonPollingService.PREF_SINCE));
  }

  @Test
  public void ensureNotificationsAsksUnlessGrantedAndResolvesOnTheAnswer() throws Exception {
    // With the permission already granted, the call resolves at once and no permission request is
    // made.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("resolved", call("ensureNotifications", new JSONObject()).getResult());
    assertNull(shadowOf(activity).getLastRequestedPermission());

    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    PluginCall asked = call("ensureNotifications", new JSONObject());
    assertNull(asked.getResult());
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
    // The request code routes the answer back to the plugin, and even a denial resolves the call.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("resolved", asked.getResult());
  }

  @Test
  public void startRunsTheServiceInTheForegroundWithBothChannels() throws Exception {
    start();
    assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
    assertEquals("Foreground polling active", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText());
    assertNotNull(notifications.getNotificationChannel("moon_fg"));
    assertNotNull(notifications.getNotificationChannel("moon_alerts"));
  }

  @Test
  public void pollSendsTheStateAndMovesSinceOnlyOnA2xxReply() throws Exception {
    // The server records every poll body, with a token or without one, so zero polls means that an
    // empty token sends no request at all.
    setState("", 1000, apiBase);
    start();
    tick(0);
    assertEquals(0, server.polls.size());

    // This path misses the server's /api/poll context, so no poll is recorded, and the non-2xx
    // reply leaves since at 1000.
    setState("tok", 1000, apiBase + "/elsewhere");
    tick(10);
    assertEquals(0, server.polls.size());
    assertEquals(1000L, prefs().get(MoonPollingService.PREF_SINCE));

    setState("tok", 1000, apiBase);
    // This value is in seconds, like since, and the new since must fall between it and the time
    // after the poll.
    long before = System.currentTimeMillis() / 1000L;
    tick(10);
    JSONObject body = new JSONObject(server.polls.get(0));
    assertEquals("tok", body.getString("token"));
    assertEquals(1000, body.getLong("since"));
    assertEquals(1, body.getInt("historyVersion"));
    long since = (Long) prefs().get(MoonPollingService.PREF_SINCE);
    assertTrue(since >= before && since <= System.currentTimeMillis() / 1000L);
  }

  @Test
  public void aMessageOnTheServerPostsAnAlertThatOpensTheApp() throws Exception {
    // since is set to now, and the server counts a message as new when its time in seconds is at
    // or after since, so the message sent below qualifies.
    setState("tok", System.currentTimeMillis() / 1000L, apiBase);
    start();
    tick(0);
    assertNull(shadowOf(notifications).getNotification(2002));

    server.send("tok");
    tick(10);
    Notification alert = shadowOf(notifications).getNotification(2002);
    assertEquals("moon_alerts", alert.getChannelId());
    assertEquals("New message", shadowOf(alert).getContentText());
    assertEquals(MainActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void stopEndsThePollingService() throws Exception {
    setState("tok", 1000, apiBase);
    start();
    tick(0);
    assertEquals(1, server.polls.size());

    assertEquals("resolved", call("stop", new JSONObject()).getResult());
    assertEquals(MoonPollingService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    // Robolectric only records the stop request, so the service is destroyed by hand. Thirty
    // seconds later the count is still 1, so destroy ends the scheduled polls.
    tick(30);
    assertEquals(1, server.polls.size());
  }
}

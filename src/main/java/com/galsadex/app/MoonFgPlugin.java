/*
 * Connects the web layer to the background polling service. setState writes the token, the since
 * cursor and the API base into default SharedPreferences, where the service reads them on each
 * poll. start and stop launch and end the foreground service; until setState has stored a
 * non-empty token and apiBase, its polls return without a request. ensureNotifications asks for
 * POST_NOTIFICATIONS on API 33 and above so the service's alerts can be shown.
 */
package com.galsadex.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "MoonFg",
    permissions = { @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }) }
)
public class MoonFgPlugin extends Plugin {

  @PluginMethod
  public void setState(PluginCall call) {
    String token = call.getString("token", "");
    Long since = call.getLong("since");
    String apiBase = call.getString("apiBase", "");
    long sinceVal = since != null ? since : 0L;
    Log.i("MoonFgPlugin", "setState tokenLen=" + (token != null ? token.length() : 0) + " since=" + sinceVal + " apiBase=" + apiBase);

    try {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
      SharedPreferences.Editor ed = sp.edit();
      if (token != null) ed.putString("token", token);
      // The key is shared with the service; when since is absent, 0 is stored, and the service
      // treats any value of 0 or less as "start from the moment of the next poll".
      ed.putLong(MoonPollingService.PREF_SINCE, sinceVal);
      ed.putString("apiBase", apiBase);
      ed.apply();
    } catch (Exception e) {
      call.reject("Could not save background notification state", e);
      return;
    }
    call.resolve();
  }

  @PluginMethod
  public void start(PluginCall call) {
    Context ctx = getContext();
    Intent i = new Intent(ctx, MoonPollingService.class);
    // startForegroundService obliges the service to call startForeground soon after starting,
    // which it does in onCreate.
    ContextCompat.startForegroundService(ctx, i);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Context ctx = getContext();
    Intent i = new Intent(ctx, MoonPollingService.class);
    ctx.stopService(i);
    call.resolve();
  }

  @PluginMethod
  public void ensureNotifications(PluginCall call) {
    // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
    // request.
    if (Build.VERSION.SDK_INT < 33) {
      call.resolve();
      return;
    }
    if (getPermissionState("notifications") == PermissionState.GRANTED) {
      call.resolve();
      return;
    }
    Log.i("MoonFgPlugin", "requesting POST_NOTIFICATIONS");
    // The callback is found by this name string, so renaming the annotated method requires
    // changing it here too.
    requestPermissionForAlias("notifications", call, "onNotificationsPermResult");
  }

  @PermissionCallback
  private void onNotificationsPermResult(PluginCall call) {
    Log.i("MoonFgPlugin", "notifications permission result: " + getPermissionState("notifications"));
    // Resolves whether the permission was granted or denied; callers must check the state
    // themselves.
    call.resolve();
  }
}

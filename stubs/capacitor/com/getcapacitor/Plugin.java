// Stand-in for the Capacitor runtime (a host program): the base of a plugin, with its context and permissions.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
  BridgeActivity activity;
  PluginCall pendingCall;
  String pendingCallback;

  public Context getContext() {
    return activity;
  }

  public PermissionState getPermissionState(String alias) {
    for (String permission : permissionStrings(alias)) {
      // Here any ungranted permission gives DENIED, whereas Capacitor reports PROMPT for a
      // permission not yet asked.
      if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return PermissionState.DENIED;
    }
    return PermissionState.GRANTED;
  }

  /** Asks Android for the alias's permissions and keeps the call until the answer reaches the callback. */
  public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    pendingCall = call;
    pendingCallback = callbackName;
    activity.requestPermissions(permissionStrings(alias), activity.plugins.indexOf(this));
  }

  private String[] permissionStrings(String alias) {
    for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (p.alias().equals(alias)) return p.strings();
    }
    return new String[0];
  }
}

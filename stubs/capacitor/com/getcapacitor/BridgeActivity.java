// Stand-in for the Capacitor runtime (a host program): the activity that holds the plugins and calls
// them as the web page does.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BridgeActivity extends Activity {
  final List<Plugin> plugins = new ArrayList<>();

  /**
   * Here a plugin registered at any time is used, whereas Capacitor only loads plugins registered
   * before super.onCreate builds the bridge.
   */
  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    try {
      Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
      plugin.activity = this;
      plugins.add(plugin);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /** Calls pluginName.methodName(options) as the web page does, and returns the call. */
  public PluginCall call(String pluginName, String methodName, JSONObject options) throws ReflectiveOperationException {
    PluginCall call = new PluginCall(options);
    for (Plugin plugin : plugins) {
      if (!plugin.getClass().getAnnotation(CapacitorPlugin.class).name().equals(pluginName)) continue;
      for (Method method : plugin.getClass().getMethods()) {
        if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
          method.invoke(plugin, call);
          return call;
        }
      }
    }
    call.reject(pluginName + "." + methodName + " is not implemented", null);
    return call;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Plugin plugin = plugins.get(requestCode);
    try {
      Method callback = plugin.getClass().getDeclaredMethod(plugin.pendingCallback, PluginCall.class);
      if (!callback.isAnnotationPresent(PermissionCallback.class)) return;
      callback.setAccessible(true);
      callback.invoke(plugin, plugin.pendingCall);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}

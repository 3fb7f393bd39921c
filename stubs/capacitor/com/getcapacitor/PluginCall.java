// Stand-in for the Capacitor runtime (a host program): one call from the web page, over its JSON options.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
  private final JSONObject data;
  private volatile String result;

  public PluginCall(JSONObject data) {
    this.data = data;
  }

  public String getString(String key, String defaultValue) {
    Object value = data.opt(key);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Long getLong(String key) {
    Object value = data.opt(key);
    return value instanceof Number ? ((Number) value).longValue() : null;
  }

  public void resolve() {
    result = "resolved";
  }

  /**
   * Here the outcome is only recorded and the exception is ignored, whereas Capacitor sends the
   * rejection back to the page.
   */
  public void reject(String message, Exception e) {
    result = "rejected: " + message;
  }

  /** How the call ended: "resolved", "rejected: " and the message, or null while it is pending. */
  public String getResult() {
    return result;
  }
}

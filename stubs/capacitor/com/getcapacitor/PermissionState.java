// Stand-in for the Capacitor runtime (a host program): whether a permission alias is granted.
package com.getcapacitor;

public enum PermissionState {
  GRANTED,
  /**
   * Capacitor's enum also has PROMPT and PROMPT_WITH_RATIONALE.
   */
  DENIED
}

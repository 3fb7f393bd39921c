/*
 * Starts the Capacitor web app with MoonFgPlugin registered before the bridge activity is created.
 */
package com.galsadex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(MoonFgPlugin.class);
    super.onCreate(savedInstanceState);
  }
}

// Stand-in for the Capacitor runtime (a host program): marks a plugin method the web page may call.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Capacitor's annotation also has a returnType element.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}

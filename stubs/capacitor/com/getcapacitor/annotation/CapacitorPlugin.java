// Stand-in for the Capacitor runtime (a host program): marks a plugin with the name the web page calls it by.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
  String name();

  Permission[] permissions() default {};
}

/* Stand-in for the server platform (not part of ix): where a smart service shows in the process modeler's palette. */
package com.torneno.suiteapi.process.palette;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PaletteInfo {
  String paletteCategory();

  String palette();
}

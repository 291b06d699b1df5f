/* Stand-in for the server platform (not part of ix): marks the setter of a smart service's input. */
package com.torneno.suiteapi.process.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Input {
  Required required();
}

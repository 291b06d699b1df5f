/* Stand-in for the server platform (not part of ix): marks a type that designers do not see. */
package com.torneno.suiteapi.type;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Hidden {
}

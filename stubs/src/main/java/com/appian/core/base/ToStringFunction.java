/* Stand-in for the server platform (not part of ix): a Function that renders an object as a String. */
package com.appian.core.base;

import com.google.common.base.Function;

public abstract class ToStringFunction<T> implements Function<T, String> {
  public abstract String doToString(T t);

  @Override
  public String apply(T t) {
    return doToString(t);
  }
}

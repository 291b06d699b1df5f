/* Stand-in for the server platform (not part of ix): appends the first elements of a collection to a StringBuilder. */
package com.appian.dl.core.base;

import java.util.Iterator;

public final class ToStringFunction {
  private ToStringFunction() {
  }

  public static StringBuilder append(StringBuilder sb, Iterable<?> items, int max) {
    sb.append('[');
    int n = 0;
    Iterator<?> it = items.iterator();
    for (; it.hasNext() && n < max; n++) {
      sb.append(n > 0 ? ", " : "").append(it.next());
    }
    int more = 0;
    for (; it.hasNext(); it.next()) {
      more++;
    }
    if (more > 0) {
      sb.append(", ... (").append(more).append(" more)");
    }
    return sb.append(']');
  }
}

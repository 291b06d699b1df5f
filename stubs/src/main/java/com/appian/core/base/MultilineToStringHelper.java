/* Stand-in for the server platform (not part of ix): a toString builder writing one field a line. */
package com.appian.core.base;

import java.util.ArrayList;
import java.util.List;

public final class MultilineToStringHelper {
  private final String name;
  private final int indent;
  private final List<String> lines = new ArrayList<>();

  private MultilineToStringHelper(Object o, int indent) {
    this.name = o.getClass().getSimpleName();
    this.indent = indent;
  }

  public static MultilineToStringHelper of(Object o, int indent) {
    return new MultilineToStringHelper(o, indent);
  }

  public MultilineToStringHelper add(String field, Object value) {
    lines.add(field + "=" + value);
    return this;
  }

  @Override
  public String toString() {
    String pad = " ".repeat(indent);
    StringBuilder sb = new StringBuilder(name).append("{\n");
    for (String line : lines) {
      sb.append(pad).append("  ").append(line).append('\n');
    }
    return sb.append(pad).append('}').toString();
  }
}

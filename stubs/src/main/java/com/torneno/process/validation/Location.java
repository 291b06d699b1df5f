/* Stand-in for the server platform (not part of ix): where in a process model an expression (or a line of it) is:
 * the node, the parameter, the line. */
package com.torneno.process.validation;

import com.torneno.ix.binding.Breadcrumb;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.Breadcrumbs;

import java.util.Arrays;
import java.util.Objects;

public final class Location {
  private final String[] path;
  private final Integer line;

  public Location(String... path) {
    this(path, null);
  }

  private Location(String[] path, Integer line) {
    this.path = path;
    this.line = line;
  }

  /** This location, at the given line (1-based) of its expression. */
  public Location atLine(int line) {
    return new Location(path, line);
  }

  public Breadcrumbs asBreadcrumbs() {
    Breadcrumbs breadcrumbs = new Breadcrumbs(new Breadcrumbs(), path);
    return line == null ? breadcrumbs
        : new Breadcrumbs(breadcrumbs, new Breadcrumb(BreadcrumbText.expressionLineNumber, String.valueOf(line)));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Location && Arrays.equals(((Location) o).path, path) && Objects.equals(((Location) o).line, line);
  }

  @Override
  public int hashCode() {
    return 31 * Arrays.hashCode(path) + Objects.hashCode(line);
  }

  @Override
  public String toString() {
    return String.join("/", path) + (line == null ? "" : ":" + line);
  }
}

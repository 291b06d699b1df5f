/* Stand-in for the server platform (not part of ix): references found in expressions, each with the line it is on. */
package com.torneno.core.expr.bind;

import com.google.common.base.Optional;

import java.util.Objects;

import javax.xml.namespace.QName;

public final class ObjsWithLines {
  private ObjsWithLines() {
  }

  /** A value and the line (1-based) where it was found. */
  public abstract static class ObjWithLine<T> {
    private final T value;
    private final Integer line;

    ObjWithLine(T value, Integer line) {
      this.value = value;
      this.line = line;
    }

    public T get() {
      return value;
    }

    public Optional<Integer> line() {
      return Optional.fromNullable(line);
    }

    @Override
    public boolean equals(Object o) {
      return o != null && o.getClass() == getClass() && Objects.equals(((ObjWithLine<?>) o).value, value)
          && Objects.equals(((ObjWithLine<?>) o).line, line);
    }

    @Override
    public int hashCode() {
      return Objects.hash(value, line);
    }

    @Override
    public String toString() {
      return value + "@" + line;
    }
  }

  public static final class QNameWithLine extends ObjWithLine<QName> {
    QNameWithLine(QName value, Integer line) {
      super(value, line);
    }
  }

  public static final class RuleIdWithLine extends ObjWithLine<Long> {
    RuleIdWithLine(Long value, Integer line) {
      super(value, line);
    }
  }

  public static final class RuleUuidWithLine extends ObjWithLine<String> {
    RuleUuidWithLine(String value, Integer line) {
      super(value, line);
    }
  }

  public static final class TypeIdWithLine extends ObjWithLine<Long> {
    TypeIdWithLine(Long value, Integer line) {
      super(value, line);
    }
  }
}

/*
 * Pairs a copied Diagnostic with the ObjectIdentifier it concerns, prefixing log lines with the
 * identifier's log string and adding it to toString.
 */
package com.torneno.ix.diagnostics;

import java.util.Locale;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ObjectDiagnostic<T extends ObjectIdentifier> extends Diagnostic {
  private final T oi;

  protected ObjectDiagnostic(T oi, Diagnostic d) {
    super(d);
    this.oi = oi;
  }

  public T getObject() {
    return oi;
  }

  @Override
  public String getLogMessage(Locale targetLocale) {
    // For example, identifier log string "T a1" and message "Failed (X)" give "T a1 Failed (X)".
    return oi.toLogString() + " " + super.getLogMessage(targetLocale);
  }

  @Override
  public String toString() {
    ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
        .append("object", oi)
        .appendSuper(super.toString());

    return tsb.toString();
  }
}

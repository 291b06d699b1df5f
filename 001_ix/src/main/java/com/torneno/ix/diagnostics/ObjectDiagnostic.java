package com.torneno.ix.diagnostics;

import java.util.Locale;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A diagnostic consisting of a message (optionally specified as an error code)
 * plus the type and source and optionally destination identifiers of the object
 * that was being exported or imported when the diagnostic was created.
 */
public class ObjectDiagnostic extends Diagnostic {
  private final ObjectIdentifier oi;

  ObjectDiagnostic(final ObjectIdentifier oi, final Diagnostic d) {
    super(d);
    this.oi = oi;
  }

  public ObjectIdentifier getObject() {
    return oi;
  }

  @Override
  public String getLogMessage(Locale targetLocale) {
    return oi.getType() + " "
        + oi.getSrcId()
        + (oi.getDstId()==null ? "" : " "+oi.getDstId()) + " "
        + super.getLogMessage(targetLocale);
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
        .append("object", oi)
        .appendSuper( super.toString() )
        .toString();
  }
}

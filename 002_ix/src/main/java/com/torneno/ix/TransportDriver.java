/*
 * Drives a group of transports, obtained by iterating this object, through repeated transfer
 * passes until none has work left, and can then give each one a post-transfer update. It owns a
 * stack and a debug-level diagnostics collector. resetState clears both of these and then each
 * transport's own state. Both string forms include only the transports that are not empty.
 */
package com.torneno.ix;

import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public abstract class TransportDriver<T extends Transport<?, ?, ?>> implements Iterable<T> {
  private final Stack stack = new Stack();
  private final Diagnostics diagnostics = new Diagnostics(Diagnostic.Level.DEBUG);

  protected TransportDriver() {
    super();
  }

  public Stack getStack() {
    return stack;
  }
  
  public Diagnostics getDiagnostics() {
    return diagnostics;
  }

  protected final void transportAll() {
    boolean remaining = true;
    while (remaining) {
      // Every transport runs once in each pass before any of them is checked. The loop ends only
      // after a pass in which every getRemaining() comes back empty.
      for (T transport : this) {
        transport.transportAll();
      }

      remaining = false; 
      for (T transport : this) {
        if (!transport.getRemaining().isEmpty()) {
          remaining = true;
          break;
        }
      }
    }
  }

  protected final void portTransportUpdate() {
    for (T transport : this) {
      transport.postTransportUpdate();
    }
  }

  public void resetState() {
    stack.clear();
    diagnostics.clear();

    for (T module : this) {
      module.resetState();
    }
  }

  public String toString() {
    return toString(ToStringStyle.SHORT_PREFIX_STYLE);
  }

  public String toStringMultiline() {
    return toString(ToStringStyle.MULTI_LINE_STYLE);
  }

  protected String toString(ToStringStyle style) {
    ToStringBuilder tsb = new ToStringBuilder(this, style);
    for (T transport : this) {
      if (!transport.isEmpty()) {
        tsb.append(transport.toString(style));
      }
    }
    return tsb.toString();
  }
}

/*
 * Carries the service context and two caller-owned lists through reference extraction. References
 * are appended to the list passed in, so the caller sees them after extraction, and with trace
 * logging on each addition is logged with a stack trace of its caller. Diagnostics are written
 * straight into the list returned by the getter.
 */
package com.torneno.ix.binding;

import com.appian.core.base.StackTrace;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.services.ServiceContext;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Context passed to implementations of extractReferences().
 * 
 * <p>
 * Behaves like an input / output argument.
 */
public class ExtractReferencesContext {
  private static final Logger LOG = Logger.getLogger(ExtractReferencesContext.class);

  private final ServiceContext sc;
  private final List<ObjectReference> references;
  private final List<Diagnostic> diagnostics;

  public ExtractReferencesContext(ServiceContext sc, List<ObjectReference> references,
      List<Diagnostic> diagnostics) {
    // All three are required, so a null fails here rather than at first use.
    this.sc = Objects.requireNonNull(sc);
    this.references = Objects.requireNonNull(references);
    this.diagnostics = Objects.requireNonNull(diagnostics);
  }

  public ServiceContext getSc() {
    return sc;
  }

  @VisibleForTesting
  public List<ObjectReference> getReferences() {
    // Read-only view, so additions have to go through add and its tracing.
    return Collections.unmodifiableList(references);
  }

  public List<Diagnostic> getDiagnostics() {
    // Returned as is, so appended diagnostics land in the caller's list.
    return diagnostics;
  }

  public void add(ObjectReference reference) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(reference, new StackTrace());
    }
    references.add(reference);
  }

  /**
   * Adds every element of the given collection in its iteration order.
   */
  public void add(Collection<ObjectReference> references) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(references, new StackTrace());
    }
    this.references.addAll(references);
  }
}

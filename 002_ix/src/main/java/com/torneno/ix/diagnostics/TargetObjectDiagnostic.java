/*
 * Marks a diagnostic as concerning a target object, identified by uuid and id.
 */
package com.torneno.ix.diagnostics;

public class TargetObjectDiagnostic extends ObjectDiagnostic<TargetObjectIdentifier<?, ?, ?>> {
  public TargetObjectDiagnostic(TargetObjectIdentifier<?, ?, ?> oi, Diagnostic d) {
    super(oi, d);
  }
}

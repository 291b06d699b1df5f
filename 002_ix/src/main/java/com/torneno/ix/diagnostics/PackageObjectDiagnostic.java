/*
 * Marks a diagnostic as concerning a package object; created only within this package.
 */
package com.torneno.ix.diagnostics;

public class PackageObjectDiagnostic extends ObjectDiagnostic<PackageObjectIdentifier> {
  PackageObjectDiagnostic(PackageObjectIdentifier oi, Diagnostic d) {
    super(oi, d);
  }
}

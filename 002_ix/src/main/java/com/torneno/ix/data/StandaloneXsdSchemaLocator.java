/*
 * Resolves imported XSD type references through one binding given at construction, mapping a
 * type's qualified name to a local numeric id. The type service and datatype model repository
 * provider go to the abstract base, which calls bindReference for each reference it meets.
 */
package com.torneno.ix.data;

import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.model.DatatypeModelRepositoryProvider;

import java.util.Objects;

import javax.xml.namespace.QName;

public class StandaloneXsdSchemaLocator extends AbstractXsdSchemaLocator {

  private final Binding<QName, Long> importBinding;

  public StandaloneXsdSchemaLocator(Binding<QName, Long> importBinding, TypeService ts, DatatypeModelRepositoryProvider dtmRepoProvider) {
    super(ts, dtmRepoProvider);
    // A null binding fails here with NullPointerException instead of on the first bind.
    this.importBinding = Objects.requireNonNull(importBinding);
  }

  protected Binding<QName, Long> getImportBinding() {
    return importBinding;
  }

  @Override
  protected Long bindReference(QName importReferenceQName) throws UnresolvedException {
    // An UnresolvedException from the binding propagates unchanged to the base class.
    return getImportBinding().bind(importReferenceQName);
  }
}

/*
 * Binds a Ref between its local id and its UUID, with the exchange type resolved from the ref
 * itself by TypeIxTypeResolver. Both fields are written by reflection through ClassUtils. Each is
 * written only when binding gives a usable value, so a failed lookup leaves the ref as it was.
 * Export keeps the id next to the new UUID, and import keeps the UUID next to the new id.
 */
package com.torneno.ix.data.binders;

import com.torneno.common.ClassUtils;
import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.type.refs.Ref;
import com.google.common.base.Strings;

import java.util.List;

public class SimpleRefBinder<I> implements CustomBinder<Ref<I, String>> {

  public void bindLocalIdsToUuids(Ref<I, String> ref, ReferenceContext referenceContext, ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics)
      throws UnresolvedException {
    I id = ref.getId();
    if (id != null) {
      @SuppressWarnings("unchecked")
      Type<?, I, String> type = (Type<?, I, String>) TypeIxTypeResolver.getIxType(ref);
      String uuid = bindings.get(type).bindReference(id, referenceContext);
      // A null or empty UUID means the id did not bind, and any uuid already on the ref is left
      // untouched.
      if (!Strings.isNullOrEmpty(uuid)) {
        ClassUtils.setDeclaredField(ref, "uuid", uuid);
      }
    }
  }

  public void bindUuidsToLocalIds(Ref<I, String> ref, ReferenceContext referenceContext, ImportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics)
      throws UnresolvedException {
    String uuid = ref.getUuid();
    if (!Strings.isNullOrEmpty(uuid)) {
      @SuppressWarnings("unchecked")
      Type<?, I, String> type = (Type<?, I, String>) TypeIxTypeResolver.getIxType(ref);
      I id = bindings.get(type).bindReference(uuid, referenceContext);
      // A null id from the lookup keeps whatever id the ref already held.
      if (id != null) {
        ClassUtils.setDeclaredField(ref, "id", id);
      }
    }
  }

  public void extractReferences(Ref<I, String> ref, ReferenceContext referenceContext, ExtractReferencesContext extractReferencesContext) {
    I id = ref.getId();
    String uuid = ref.getUuid();
    @SuppressWarnings("unchecked")
    Type<?, I, String> type = (Type<?, I, String>) TypeIxTypeResolver.getIxType(ref);
    ObjectReference.Builder referenceBuilder = ObjectReference.builder(referenceContext, type);
    // Prefers the local id. A ref holding only a UUID is reported by UUID, and one holding neither
    // adds nothing, though its type is still resolved above.
    if (id != null) {
      extractReferencesContext.add(referenceBuilder.buildWithToId(id));
    } else if (!Strings.isNullOrEmpty(uuid)) {
      extractReferencesContext.add(referenceBuilder.buildWithToUuid(uuid));
    }
  }
}

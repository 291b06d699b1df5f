/*
 * Binds and extracts references held in a DocumentRef, treating each one as a reference to a
 * CONTENT object. bindRefs chooses a uuid or a numeric id depending on the operation, wraps it in
 * a TypedValue and hands binding to TypedValueBinder. extractReferences records a reference to the
 * content object, by id when present and otherwise by uuid, plus one to the content datatype. Both
 * methods skip documents whose uuid is in the hidden set.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.Operation;
import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.binding.UnresolvedReferenceException;
import com.torneno.ix.data.ContentHaul;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TypeRef;
import com.torneno.type.refs.DocumentRef;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class DocumentRefBinder extends SimpleCustomBinder<DocumentRef> {
  /**
   * System branding and default site images; documents with these uuids are neither bound nor
   * extracted.
   */
  @VisibleForTesting
  static final Set<String> HIDDEN_REFERENCE_UUIDS = ImmutableSet.of(
          "SYSTEM_CUSTOM_BRANDING_FAVICON_IMAGE",
          "SYSTEM_CUSTOM_BRANDING_LOGO_IMAGE",
          "SYSTEM_CONTENT_SITES_DEFAULT_FAVICON",
          "SYSTEM_CONTENT_SITES_DEFAULT_LOGO");

  @Override
  public void bindRefs(DocumentRef ref, ReferenceContext md, BindingMap bm, ServiceContext sc) throws UnresolvedException {
    Type<ContentHaul, Long, String> typeIx = Type.CONTENT;
    BinderFacade bf = getBinderFacade(sc);
    String uuid = ref.getUuid();
    if (HIDDEN_REFERENCE_UUIDS.contains(uuid)) return;
    // A ref with no uuid is mapped from its id back to a uuid through the facade, so hidden
    // documents known only by id are skipped too.
    if (uuid == null && HIDDEN_REFERENCE_UUIDS.contains(bf.getUuidFromId(typeIx, ref.getId()))) return;

    Object value;
    // On import the uuid is bound as is; any other operation binds the numeric id, looking it up
    // from the uuid only when the ref carries none.
    if (bm.getOperation() == Operation.IMPORT) {
      value = uuid;
    } else {
      value = ref.getId();
      if (value == null) {
        try {
          value = bf.getIdFromUuid(typeIx, uuid);
        } catch (UnresolvedException e) {
          throw new UnresolvedReferenceException(typeIx, ref.getUuid(), md);
        }
      }
    }
    // Converts the CONTENT ix type to its datatype so the value is bound as a content reference.
    TypedValue tv = new TypedValue(TypeIxTypeResolver.getTypeFromIxType(typeIx), value);
    TypedValueBinder tvBinder = new TypedValueBinder();
    tvBinder.bindRefs(tv, md, bm, sc);
  }

  @Override
  public void extractReferences(DocumentRef ref, ReferenceContext md, ExtractReferencesContext ctx) {
    String uuid = ref.getUuid();
    
    if(HIDDEN_REFERENCE_UUIDS.contains(uuid)) return;
    
    Type<?, Long, String> ixType = Type.CONTENT;

    Object id = ref.getId();
    if (id != null) {
      ctx.add(ObjectReference.builder(md, ixType).buildWithToId(id));
    } else {
      ctx.add(ObjectReference.builder(md, ixType).buildWithToUuid(uuid));
    }
    // also extract the reference to the content datatype itself
    TypeRef typeRef = new TypeRef(TypeIxTypeResolver.getTypeFromIxType(ixType));
    TypeRefBinder typeRefBinder = new TypeRefBinder();
    typeRefBinder.extractReferences(typeRef, md, ctx);
  }

  /**
   * Overridable factory; each call builds a new facade around the given context.
   */
  protected BinderFacade getBinderFacade(ServiceContext sc) {
    return new BinderFacade(sc);
  }
}

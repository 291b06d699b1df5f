/*
 * Converts a mutable reference between its local id and its uuid for export and import, and
 * records which object it points to. Each method resolves the Ix type from the ref itself, and
 * that type selects the per-type binding in the map. Export leaves only the uuid on the ref.
 * Import sets the id from the uuid and keeps the uuid.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.binding.UnresolvedReferenceException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.type.refs.MutableRef;

import java.util.List;

public class MutableRefBinder<I, U> implements CustomBinder<MutableRef<I, U>> 
{
  @Override
  public void bindLocalIdsToUuids(MutableRef<I, U> ref, ReferenceContext md, ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> d) throws UnresolvedException 
  {
    Type<?, I, U> typeIx = TypeIxTypeResolver.getIxType(ref);        
    I id = ref.getId();
    U uuid;

    // With no local id, the ref already carries a uuid, which is only checked to exist and is then
    // kept as is.
    if (id == null) 
    {
      uuid = ref.getUuid();
      /*make sure UUID exists*/
      BinderFacade bf = new BinderFacade(sc);
      try 
      {
        // The returned id is discarded; the call matters only for whether it throws.
        bf.getIdFromUuid(typeIx, uuid);
      } 
      catch (UnresolvedException e) 
      {
        // The failure is rethrown with the type, uuid and context so that the unresolved reference
        // can be reported.
        throw new UnresolvedReferenceException(typeIx, uuid, md);
      }
    } 
    else 
    {
      // A local id is mapped to its uuid through the export binding for this Ix type.
      uuid = bindings.get(typeIx).bindReference(id, md);
    }
    ref.setUuid(uuid);
    // Clearing the id after setting the uuid makes an exported ref carry only the uuid.
    ref.setId(null);
  }

  @Override
  public void bindUuidsToLocalIds(MutableRef<I, U> ref, ReferenceContext md, ImportBindingMap bindings, ServiceContext sc, List<Diagnostic> d) throws UnresolvedException 
  {
    Type<?, I, U> typeIx = TypeIxTypeResolver.getIxType(ref);
    U uuid = ref.getUuid();
    // The uuid must be non-null here, because toString is called on it for the breadcrumb.
    ReferenceContext.refCtxBuilder(md).addBreadcrumb(uuid.toString());

    // The uuid is mapped to a local id through the import binding for this type, and the uuid
    // stays on the ref.
    I groupId = bindings.get(typeIx).bindReference(uuid, md);
    ref.setId(groupId);
  }

  @Override
  public void extractReferences(MutableRef<I, U> ref, ReferenceContext md, ExtractReferencesContext ctx) 
  {
    Type<?, I, U> ixType = TypeIxTypeResolver.getIxType(ref);
    Object id = ref.getId();
    // The reference is recorded by id when there is one, otherwise by uuid, and never by both.
    if (id != null)
    {
      ctx.add(ObjectReference.builder(md, ixType).buildWithToId(id));
    }
    else
    {
      U uuid = ref.getUuid();
      ctx.add(ObjectReference.builder(md, ixType).buildWithToUuid(uuid));
    }
  }
}

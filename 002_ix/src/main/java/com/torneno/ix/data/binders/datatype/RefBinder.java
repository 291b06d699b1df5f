/*
 * Binds typed references for import and export by branching on the concrete ref class. Data store
 * entity refs and record type refs go to dedicated binders, after the local id that export needs
 * has been filled in. Any other ref is rewrapped as a typed value of its Ix type's datatype and
 * passed to TypedValueBinder. Reference extraction follows the same three branches, and for
 * generic refs it also records a reference to the ref's datatype.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.Operation;
import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.binding.UnresolvedReferenceException;
import com.torneno.ix.data.binders.DataStoreEntityRefBinder;
import com.torneno.ix.data.binders.SimpleRefBinder;
import com.torneno.record.service.RecordTypeService;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TypeRef;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.refs.DataStoreEntityRef;
import com.torneno.type.refs.DatatypeRef;
import com.torneno.type.refs.RecordTypeRef;
import com.torneno.type.refs.Ref;

public class RefBinder<I, U> extends SimpleCustomBinder<Ref<I, U>>
{
  private final DataStoreEntityRefBinder entityBinder = new DataStoreEntityRefBinder();
  private final SimpleRefBinder<Long> simpleRefBinder = new SimpleRefBinder<>();

  @Override
  public void bindRefs(Ref<I, U> ref, ReferenceContext md, BindingMap bm, ServiceContext sc) throws UnresolvedException
  {
    if (ref instanceof DataStoreEntityRef)
    {
      // The ref is converted to the config-layer entity ref, which carries the composite id and
      // uuid that entityBinder works on.
      com.torneno.type.external.config.DataStoreEntityRef dser = com.torneno.type.external.config.DataStoreEntityRef.fromRef((DataStoreEntityRef) ref);
      if (bm.getOperation() == Operation.IMPORT)
      {
        entityBinder.bindUuidsToLocalIds(dser, md, bm.getImportBindingMap(), sc, bm.getDiagnostics());
      }
      else
      {
        // Export needs a local id. When it is missing, the data store part of the composite uuid
        // is resolved to the store's local id, and that id is packed with the uuid into an entity
        // id.
        if (dser.getId() == null)
        {
          BinderFacade bf = new BinderFacade(sc);
          String uuid = DataStoreConfigRepository.CompositeUuid.valueOf(dser.getCompositeUuid()).dataStoreUuid;
          // An UnresolvedException here propagates unchanged, unlike the generic branch, which
          // wraps it with the ref's context.
          Long id = bf.getIdFromUuid(Type.DATA_STORE, uuid);
          dser.setId(new DataStoreConfigRepository.CompositeId(id, uuid).toEntityId());
        }

        entityBinder.bindLocalIdsToUuids(dser, md, bm.getExportBindingMap(), sc, bm.getDiagnostics());
      }
    }
    else if (ref instanceof RecordTypeRef)
    {
      RecordTypeRef rtr = (RecordTypeRef) ref;
      if (bm.getOperation() == Operation.IMPORT)
      {
        simpleRefBinder.bindUuidsToLocalIds(rtr, md, bm.getImportBindingMap(), sc, bm.getDiagnostics());
      }
      else {
        // On export the record type id is always looked up from the uuid, and it overwrites any id
        // already on the ref.
        RecordTypeService recordTypeService = ApplicationContextHolder.getBean(RecordTypeService.class);
        String uuid = rtr.getUuid();
        Long id = recordTypeService.getIdsFromUuids(new String[]{uuid}).get(uuid);
        if (id == null)
        {
          throw new UnresolvedReferenceException(Type.RECORD_TYPE, uuid, md);
        }
        rtr.setId(id);
        simpleRefBinder.bindLocalIdsToUuids(rtr, md, bm.getExportBindingMap(), sc, bm.getDiagnostics());
      }
    }
    else
    {
      Type<?, I, U> typeIx = TypeIxTypeResolver.getIxType(ref);
      Object value;
      if (bm.getOperation() == Operation.IMPORT)
      {
        // On import the portable identifier is bound: the uuid, or the qualified name for datatype
        // refs.
        value =  getUuidFromRef(ref);
      }
      else
      {
        // Export prefers an existing local id and resolves the uuid only when there is none.
        value = ref.getId();
        if (value == null)
        {
          U uuid = (U) getUuidFromRef(ref);
          /*make sure UUID exists*/
          BinderFacade bf = new BinderFacade(sc);
          try
          {
            value = bf.getIdFromUuid(typeIx, uuid);
          } catch (UnresolvedException e)
          {
            throw new UnresolvedReferenceException(typeIx, ref.getUuid(), md);
          }
        }
      }

      // The type of the typed value is the datatype of the ref's Ix type, so the ref is bound the
      // same way as a plain value of that type.
      TypedValue tv = new TypedValue(TypeIxTypeResolver.getTypeFromIxType(typeIx), value);
      TypedValueBinder tvBinder = new TypedValueBinder();
      tvBinder.bindRefs(tv, md, bm, sc);
    }
  }

  private Object getUuidFromRef(Ref ref)
  {
    // Datatype refs are identified by their qualified name, and every other ref by its uuid.
    if (ref instanceof DatatypeRef)
    {
      return ((DatatypeRef) ref).getQName();
    }
    else
    {
      return ref.getUuid();
    }
  }

  @Override
  public void extractReferences(Ref<I, U> ref, ReferenceContext md, ExtractReferencesContext ctx)
  {
    if (ref instanceof DataStoreEntityRef)
    {
      com.torneno.type.external.config.DataStoreEntityRef dser = com.torneno.type.external.config.DataStoreEntityRef.fromRef((DataStoreEntityRef) ref);
      DataStoreEntityRefBinder dserBinder = new DataStoreEntityRefBinder();
      dserBinder.extractReferences(dser, md, ctx);
    }
    else if (ref instanceof RecordTypeRef)
    {
      // The record type ref is handed to the shared SimpleRefBinder, as in the binding path.
      simpleRefBinder.extractReferences((RecordTypeRef) ref, md, ctx);
    }
    else
    {
      Type<?, I, U> ixType = TypeIxTypeResolver.getIxType(ref);
      Object id = ref.getId();
      if (id != null)
      {
        ctx.add(ObjectReference.builder(md, ixType).buildWithToId(id));
      }
      else
      {
        U uuid = (U) getUuidFromRef(ref);
        ctx.add(ObjectReference.builder(md, ixType).buildWithToUuid(uuid));
      }

      // After the object reference, a reference to the ref's own datatype is also recorded through
      // TypeRefBinder.
      TypeRef typeRef = new TypeRef(TypeIxTypeResolver.getTypeFromIxType(ixType));
      TypeRefBinder typeRefBinder = new TypeRefBinder();
      typeRefBinder.extractReferences(typeRef, md, ctx);
    }
  }
}

/*
 * Binds values of a record-type datatype by reading the uuid from their @attributes and
 * registering it with the binding map. On export the uuid is first resolved through the record
 * type service, and the local id is registered. On import the uuid itself is registered. The value
 * is returned unchanged in both cases, and extraction records only the uuid reference.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.Operation;
import com.torneno.ix.Type;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.binding.UnresolvedReferenceException;
import com.torneno.record.service.RecordTypeService;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.value.Facade;
import com.torneno.type.value.TvFacade;
import com.google.common.base.Strings;

public class RecordTypeBinder extends DataTypeValueBinder
{
  /**
   * This is null after construction, so getRecordTypeService fetches the bean from the application
   * context on each call.
   */
  private RecordTypeService rts;
  private final TypeService ts;

  public RecordTypeBinder(TypeService ts)
  {
    this.ts = ts;
    this.rts = null;
  }

  @Override
  Object bindInternal(Object value, Datatype datatype, final ReferenceContext md, final SimpleCustomBinder.BindingMap bm, final ServiceContext sc) throws UnresolvedException
  {
    String uuid = getUuid(value, datatype);

    if (Operation.EXPORT == bm.getOperation())
    {
      // On export, a value with a null or empty uuid has nothing to bind and is returned as is.
      if (Strings.isNullOrEmpty(uuid))
      {
        return value;
      }

      // The batch lookup is called with a single uuid, and an unknown uuid comes back as a null
      // map entry.
      Long id = getRecordTypeService().getIdsFromUuids(new String[]{uuid}).get(uuid);
      if (id == null)
      {
        throw new UnresolvedReferenceException(Type.RECORD_TYPE, uuid, md);
      }
      bm.bindRef(id, datatype, md, sc);
    }
    else
    {
      // Import has no empty check: a null or empty uuid goes straight to bindRef.
      bm.bindRef(uuid, datatype, md, sc);
    }
    return value;
  }

  @Override
  void extractReferencesInternal(Object value, Datatype datatype, final ReferenceContext md, final ExtractReferencesContext ctx)
  {
    SimpleCustomBinder.extractRefUuid(getUuid(value, datatype), datatype, md, ctx);
  }

  private String getUuid(Object value, Datatype dt)
  {
    TypedValue tv = new TypedValue(dt.getId(), value);
    Facade<TypedValue> facade = TvFacade.create(tv, ts);
    // The facade uses ts to interpret the value's structure and reads the nested @attributes.uuid
    // field.
    return facade.valAt("@attributes").valAt("uuid").value();
  }

  /**
   * Gets the RecordTypeService from the ApplicationContext if one isn't already set
   *
   * @return RecordTypeService
   */
  private RecordTypeService getRecordTypeService()
  {
    if (rts == null)
    {
      return ApplicationContextHolder.getBean(RecordTypeService.class);
    }
    else
    {
      return rts;
    }
  }
}

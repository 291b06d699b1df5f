/*
 * Binds the reference held in a LocalObject, whose type code chooses the IX type through
 * LocalObjectIxTypeResolver. Export converts the object with CollabContentIdConverter.toContent
 * and binds the Long id, or else the string id, to a UUID. Afterwards only that UUID remains, in
 * stringId. Import reverses this, storing the bound id in id if it is a Long or in stringId
 * otherwise, then converts with toCollab. Email addresses are passed over in both directions, and
 * unresolved references are cleared unless the options require them.
 */
package com.torneno.ix.data.binders;

import com.torneno.content.util.CollabContentIdConverter;
import com.torneno.ix.LocalObjectIxTypeResolver;
import com.torneno.ix.Type;
import com.torneno.ix.UnsupportedTypeException;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.BindingOptions;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LocalObjectBinder implements CustomBinder<LocalObject> {
  @Override
  public void bindLocalIdsToUuids(
      LocalObject localObject,
      ExportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException {
    Integer loType = localObject.getType();

    if (ObjectTypeMapping.TYPE_EMAIL_ADDRESS.equals(loType)) {
      return; // EmailAddress has nothing to bind.
    }
    // The converter runs before the id is read, so the id that is bound is the one it leaves on
    // the object.
    CollabContentIdConverter.toContent(localObject);

    /*
     * Using id and stringId fields so we can support binding for both.
     * The Long id takes precedence when both are specified.
    */
    Object id = (localObject.getId() != null) ? (Object) localObject.getId() :
      (Object) localObject.getStringId();

    if (id == null) {
      return; // nothing to export.
    }
    Type<?, Object, String> type;
    try {
      // The warning carries the type name and the id as text, so id 17 is reported as "17".
      type = (Type<?, Object, String>) LocalObjectIxTypeResolver.getIxType(loType);
    } catch (UnsupportedTypeException e) {
      // Clear the unsupported reference and warn instead of failing the export.
      ValidationItem msg = new ValidationItem(ValidationCode.IX_REF_CLEARED_ON_EXPORT_UNSUPPORTED_TYPE,
          new Object[] { ObjectTypeMapping.getTypeName(loType), id + "" });
      diagnostics.add(new Diagnostic(Diagnostic.Level.WARN, msg));
      localObject.setId(null);
      localObject.setStringId(null);
      return;
    }

    // Check if the id is actually of the type it's supposed to be.
    type.getIdClass().cast(id);
    // The cast above throws ClassCastException when the id does not match the type's id class,
    // before any binding.
    String uuid;
    // The binding call follows opts.isNullable(); an UnresolvedException propagates only when the
    // IX spec requires the reference, otherwise the UUID becomes null and the reference is
    // cleared.
    try {
      if (opts.isNullable()) {
        uuid = bindings.get(type).bind(id);
      } else {
        uuid = bindings.get(type).bindNotNull(id);
      }
    } catch (UnresolvedException e) {
      if (opts.isRequiredByIxSpec()) {
        throw e;
      }
      uuid = null; // Since the reference isn't required, we'll just clear it.
    }

    // Id is always nulled, so the exported object carries only the UUID in stringId, or nothing
    // when binding gave null.
    localObject.setId(null);
    localObject.setStringId(uuid);
  }

  @Override
  public void bindUuidsToLocalIds(
      LocalObject localObject,
      ImportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException {
    Integer loType = localObject.getType();

    if (ObjectTypeMapping.TYPE_EMAIL_ADDRESS.equals(loType)) {
      return; // EmailAddress has nothing to bind.
    }
    String uuid = localObject.getStringId();

    // Blank UUIDs, empty strings included, become null in both fields and skip the conversion to
    // collab form.
    if (StringUtils.isBlank(uuid)) {
      localObject.setId(null);
      localObject.setStringId(null);
    } else {
      // Unlike export, an unsupported type code is not caught here.
      Type<?, Object, String> type = (Type<?, Object, String>) LocalObjectIxTypeResolver.getIxType(loType);
      Object id;
      try {
        if (opts.isNullable()) {
          id = bindings.get(type).bind(uuid);
        } else {
          id = bindings.get(type).bindNotNull(uuid);
        }
      } catch (UnresolvedException e) {
        if (opts.isRequiredByIxSpec()) {
          throw e;
        } else {
          id = null;
        }
      }
      // The bound id's runtime class picks the field: a Long 5 goes to id with stringId null,
      // while anything else, null included, is cast to String and stored in stringId.
      if (id instanceof Long) {
        localObject.setId((Long) id);
        localObject.setStringId(null);
      } else {
        localObject.setId(null);
        localObject.setStringId((String) id);
      }
      CollabContentIdConverter.toCollab(localObject);
    }

  }
}

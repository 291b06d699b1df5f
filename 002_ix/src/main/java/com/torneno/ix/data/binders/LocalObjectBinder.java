/*
 * Converts a LocalObject's reference between a local id and a UUID for export and import, and
 * lists what it points to. The object's type code selects the exchange type through
 * LocalObjectIxTypeResolver, and email-address objects are skipped in every method. Export reads
 * the id after CollabContentIdConverter.toContent. Import writes the resolved id before
 * CollabContentIdConverter.toCollab, so both conversions happen on the local side of the binding.
 * In exported form the UUID travels in stringId and the numeric id is cleared.
 */
package com.torneno.ix.data.binders;

import com.torneno.content.util.CollabContentIdConverter;
import com.torneno.ix.LocalObjectIxTypeResolver;
import com.torneno.ix.Type;
import com.torneno.ix.UnsupportedTypeException;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LocalObjectBinder implements CustomBinder<LocalObject>
{
    @Override
    public void bindLocalIdsToUuids(LocalObject lo, ReferenceContext ctx, ExportBindingMap bindingMap, ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException
    {
        // Email addresses are not object references and are left untouched
        Integer loType = lo.getType();
        if (ObjectTypeMapping.TYPE_EMAIL_ADDRESS.equals(loType))
        {
            return;
        }

        // Runs before the id is read, so the id bound below is the one this conversion leaves on
        // the object.
        CollabContentIdConverter.toContent(lo);
        // The numeric id wins when both are set; for example id 5 with stringId "x" binds 5.
        Object id = (lo.getId() != null) ? lo.getId() : lo.getStringId();
        // An object with no id of either kind has nothing to bind and stays as it is.
        if (id != null)
        {
            Type<?, Object, String> type;
            try
            {
                type = (Type<?, Object, String>)LocalObjectIxTypeResolver.getIxType(loType);
            }
            catch (UnsupportedTypeException e)
            {
                ValidationItem msg = new ValidationItem(
                        ValidationCode.IX_REF_CLEARED_ON_EXPORT_UNSUPPORTED_TYPE,
                        new Object[] { ObjectTypeMapping.getTypeName(loType), id+"" });
                diagnostics.add(new Diagnostic(Diagnostic.Level.WARN, msg));

                // unsupported types are cleared and reported as a warning
                lo.setId(null);
                lo.setStringId(null);
                return;
            }
            // Throws ClassCastException when the id is not of the type's id class, before any
            // binding is tried; the cast result itself is discarded.
            type.getIdClass().cast(id);

            String uuid = bindingMap.get(type).bindReference(id, ctx);
            // After export the UUID lives in stringId and id is null, which is the shape the
            // import branch reads.
            lo.setId(null);
            lo.setStringId(uuid);
        }
    }

    @Override
    public void bindUuidsToLocalIds(LocalObject lo, ReferenceContext ctx, ImportBindingMap bindingMap, ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException
    {
        Integer loType = lo.getType();
        if (ObjectTypeMapping.TYPE_EMAIL_ADDRESS.equals(loType))
        {
            return;
        }

        String uuid = lo.getStringId();
        // A blank UUID clears both fields and skips both the lookup and the toCollab conversion.
        if (StringUtils.isBlank(uuid))
        {
            lo.setId(null);
            lo.setStringId(null);
        }
        else
        {
            Type<?, Object, String> type = (Type<?, Object, String>) LocalObjectIxTypeResolver.getIxType(loType);
            Object id = bindingMap.get(type).bindReference(uuid, ctx);
            // Ids bound as Long go to the numeric field. Anything else goes to stringId, including
            // a null result for an unbound UUID, so an unbound reference leaves both fields null.
            if (id instanceof Long)
            {
                lo.setId((Long)id);
                lo.setStringId(null);
            }
            else
            {
                lo.setId(null);
                lo.setStringId((String)id);
            }
            CollabContentIdConverter.toCollab(lo);
        }
    }

    @Override
    public void extractReferences(LocalObject lo, ReferenceContext ctx, ExtractReferencesContext extractReferencesContext)
    {
        Integer loType = lo.getType();
        if (ObjectTypeMapping.TYPE_EMAIL_ADDRESS.equals(loType))
        {
            return;
        }

        CollabContentIdConverter.toContent(lo);
        Object id = (lo.getId() != null) ? lo.getId() : lo.getStringId();
        if (id != null)
        {
            Type<?, Object, String> type;
            try
            {
                type = (Type<?, Object, String>) LocalObjectIxTypeResolver.getIxType(loType);
            }
            catch (UnsupportedTypeException e)
            {
                // references to unsupported types are skipped
                return;
            }

            // Same id-class check as export, so extraction fails the same way on a mismatched id.
            type.getIdClass().cast(id);
            extractReferencesContext.add(ObjectReference.builder(ctx, type).buildWithToId(id));
        }
    }

}

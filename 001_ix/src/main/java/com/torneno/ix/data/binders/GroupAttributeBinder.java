/*
 * Swaps the value of a personalization attribute between a local identifier and a UUID, depending
 * on the attribute's numeric type code. User attributes map a username to a USER UUID and back.
 * Group attributes map an Integer group id, widened to Long for binding, to a GROUP UUID and back,
 * narrowing the Long result with intValue(). A null attribute, a null value or any other type code
 * leaves the attribute as it is.
 */
package com.torneno.ix.data.binders;

import com.torneno.ix.Type;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.BindingOptions;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.personalization.Attribute;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GroupAttributeBinder implements CustomBinder<Attribute> {
    @Override
    public void bindLocalIdsToUuids(
            Attribute attribute,
            ExportBindingMap bindings,
            BindingOptions opts,
            ServiceContext sc,
            List<Diagnostic> diagnostics) throws UnresolvedException {

        if (attribute == null || attribute.getValue() == null) {
            return;
        }

        Integer type = attribute.getType();
        // 7 = user attribute
        if (type.intValue() == 7) {
            // A blank username is not looked up and is exported as null, so an empty or whitespace
            // value becomes null.
            String username = (String) attribute.getValue();
            String uuid = null;
            if (!StringUtils.isBlank(username)) {
                uuid = (String) bindings.get(Type.USER).bind(username);
            }
            attribute.setValue(uuid);
        // 8 = group attribute
        } else if (type.intValue() == 8) {
            Integer groupId = (Integer) attribute.getValue();
            String uuid = null;
            if (groupId != null) {
                // Binding is keyed by Long, so the Integer id is widened first; group 42 is bound
                // as 42L.
                Long id = groupId.longValue();
                uuid = (String) bindings.get(Type.GROUP).bind(id);
            }
            attribute.setValue(uuid);
        }
    }

    @Override
    public void bindUuidsToLocalIds(
            Attribute attribute,
            ImportBindingMap bindings,
            BindingOptions opts,
            ServiceContext sc,
            List<Diagnostic> diagnostics) throws UnresolvedException {

        if (attribute == null || attribute.getValue() == null) {
            return;
        }

        Integer type = attribute.getType();
        // 7 = user attribute
        if (type.intValue() == 7) {
            // On import the value holds the UUID string; a blank one is not looked up and clears
            // the value to null.
            String uuid = (String) attribute.getValue();
            String username = null;
            if (!StringUtils.isBlank(uuid)) {
                username = (String) bindings.get(Type.USER).bind(uuid);
            }
            attribute.setValue(username);
        // 8 = group attribute
        } else if (type.intValue() == 8) {
            String uuid = (String) attribute.getValue();
            Integer groupId = null;
            if (!StringUtils.isBlank(uuid)) {
                // The bound Long is narrowed to Integer with intValue(), which keeps only its low
                // 32 bits.
                Long id = (Long) bindings.get(Type.GROUP).bind(uuid);
                groupId = (id == null) ? null : id.intValue(); //Null if not found in binder
            }
            attribute.setValue(groupId);
        }
    }
}

/*
 * Converts an assignee's value between its local form and a portable uuid, in both directions,
 * choosing the conversion from the assignee's numeric type. On export, a group assignee's Long id
 * is bound through the GROUP binding and a user assignee's name through the USER binding. On
 * import, the same bindings turn the uuid back into an id or a name. Assignees of any other type
 * keep their value unchanged.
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
import com.torneno.suiteapi.process.Assignment;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AssigneeBinder implements CustomBinder<Assignment.Assignee> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindLocalIdsToUuids(Assignment.Assignee assignee, ExportBindingMap bindings, BindingOptions options, ServiceContext serviceContext, List<Diagnostic> diagnostics) throws UnresolvedException {
        // A null assignee or value leaves nothing to bind, and returning here also skips getType.
        if (assignee == null || assignee.getValue() == null) {
            return;
        }

        // longValue() unboxes the type, so an assignee with a value but a null type throws
        // NullPointerException.
        Long type = assignee.getType();
        // 5 = group assignee, 4 = user assignee
        if (type.longValue() == 5L) {
            Long id = (Long) assignee.getValue();
            String uuid = null;
            if (id != null) {
                uuid = bindings.get(Type.GROUP).bindNotNull(id);
            }
            // The value changes type in place, from a Long id to a String uuid.
            assignee.setValue(uuid);
        } else if (type.longValue() == 4L) {
            String name = (String) assignee.getValue();
            String uuid = null;
            // A blank user name binds to nothing, so the value is set to null instead of being
            // looked up.
            if (!StringUtils.isBlank(name)) {
                uuid = bindings.get(Type.USER).bindNotNull(name);
            }
            assignee.setValue(uuid);
        }
    }

    @Override
    public void bindUuidsToLocalIds(Assignment.Assignee assignee, ImportBindingMap bindings, BindingOptions options, ServiceContext serviceContext, List<Diagnostic> diagnostics) throws UnresolvedException {
        if (assignee == null || assignee.getValue() == null) {
            return;
        }

        Long type = assignee.getType();
        // This is the reverse of export: the stored value is now a uuid String, and for groups it
        // turns back into a Long id.
        if (type.longValue() == 5L) {
            String uuid = (String) assignee.getValue();
            Long id = null;
            if (!StringUtils.isBlank(uuid)) {
                id = bindings.get(Type.GROUP).bindNotNull(uuid);
            }
            assignee.setValue(id);
        } else if (type.longValue() == 4L) {
            String uuid = (String) assignee.getValue();
            String name = null;
            if (!StringUtils.isBlank(uuid)) {
                name = bindings.get(Type.USER).bindNotNull(uuid);
            }
            // For users, a blank uuid also leaves the value null.
            assignee.setValue(name);
        }
    }

}

/*
 * Converts an Assignee's value between local ids and UUIDs for export and import, and lists the
 * group or user it refers to. The assignee type picks the branch: type 5 is resolved through the
 * GROUP binding and type 4 through the USER binding. Any other type, and any null assignee or null
 * value, is left untouched by all three methods. Each bind method mutates the assignee in place,
 * so it is called once per direction on a given object.
 */
package com.torneno.ix.data.binders;

import com.torneno.ix.Type;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.Assignment.Assignee;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Binder for {@link Assignee}.
 * 
 * When exporting, we re-write this element's {@code Value} from a local id to a UUID,
 * when importing, we re-write this element's {@code Value} from a UUID to a local id. 
 * 
 * Depends on Group/User bindings being included in the {@link com.torneno.ix.binding.ExportBindingMap} / {@link com.torneno.ix.binding.ImportBindingMap}. 
 *   
 */
public class AssigneeBinder implements CustomBinder<Assignee> {

    @Override
    public void bindLocalIdsToUuids(Assignee assignee, ReferenceContext referenceContext, ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException {
        // A null assignee or value has nothing to bind, so the method returns before the type is
        // read.
        if (assignee == null || assignee.getValue() == null) {
            return;
        }
        
        // Group
        Long type = assignee.getType();
        // On export a group value holds a Long local id and is replaced by the String UUID from
        // the group binding, so the value's Java type changes from Long to String.
        if (type == 5L) {
            Long assigneeValue = (Long) assignee.getValue();
            String assigneeUuid = (String) bindings.get(Type.GROUP).bindReference(assigneeValue, referenceContext);
            assignee.setValue(assigneeUuid);
        }
        // User
        else if (type == 4L) {
            String assigneeValue = (String) assignee.getValue();
            String assigneeValueUuid = null;
            // A blank user name is not looked up and becomes null; for example "" or "  " is
            // stored as null instead of being sent to the user binding.
            if(!StringUtils.isBlank(assigneeValue)) {
                    assigneeValueUuid = (String) bindings.get(Type.USER).bindReference(assigneeValue, referenceContext);
            }
            assignee.setValue(assigneeValueUuid);
        }
    }

    @Override
    public void bindUuidsToLocalIds(Assignee assignee, ReferenceContext referenceContext, ImportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException {
        if (assignee == null || assignee.getValue() == null) {
            return;
        }
        
        // Group
        Long type = assignee.getType();
        // On import the group value is a String UUID and becomes a Long local id; a blank UUID
        // becomes null instead of failing the lookup.
        if (type == 5L) {
            String assigneeValue = (String) assignee.getValue();
            Long assigneeLocalId = null;
            if(!StringUtils.isBlank(assigneeValue)) { 
                    assigneeLocalId = (Long) bindings.get(Type.GROUP).bindReference(assigneeValue, referenceContext);
            }
            assignee.setValue(assigneeLocalId);
        }
        // User
        else if (type == 4L) {
            String assigneeValue = (String) assignee.getValue();
            String assigneeValueLocalId = null;
            // User ids are Strings on both sides, so only the content changes, from UUID back to
            // the local user id.
            if(!StringUtils.isBlank(assigneeValue)) { 
                    assigneeValueLocalId = (String) bindings.get(Type.USER).bindReference(assigneeValue, referenceContext);
            }
            assignee.setValue(assigneeValueLocalId);
        }
        
    }

    @Override
    public void extractReferences(Assignee assignee, ReferenceContext referenceContext, ExtractReferencesContext ctx) {
        if (assignee == null || assignee.getValue() == null) {
            return;
        }
        
        // Group
        Long type = assignee.getType();
        // The raw group value is recorded as the target id; the export and import binds later
        // resolve that same value.
        if (type == 5L) {
            ctx.add(ObjectReference.builder(referenceContext, Type.GROUP).buildWithToId(assignee.getValue()));
        }
        // User -- a blank username represents an empty user
        else if (type == 4L && !StringUtils.isBlank((String) assignee.getValue())) {
            ctx.add(ObjectReference.builder(referenceContext, Type.USER).buildWithToId(assignee.getValue()));
        }
    }
}

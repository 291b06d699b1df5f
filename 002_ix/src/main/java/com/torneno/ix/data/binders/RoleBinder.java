/*
 * Keeps a Role's member lists in step across export and import: local usernames and group ids on
 * one side, user and group UUIDs on the other. Each direction clears the lists it is about to
 * fill, binds the other side in bulk and copies only the usable results back. Entries that fail to
 * bind are therefore dropped rather than kept as blanks or nulls. A role name that is not blank is
 * added as a breadcrumb for every binding and extracted reference.
 */
package com.torneno.ix.data.binders;

import com.torneno.common.collect.NotBlankPredicate;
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
import com.torneno.suiteapi.common.Role;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RoleBinder implements CustomBinder<Role>
{

    public void bindLocalIdsToUuids(Role r, ReferenceContext referenceContext, ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException
    {
        // Clearing first makes a repeated export replace the UUID lists rather than append to
        // them.
        r.getUserUuids().clear();
        r.getGroupUuids().clear();
        referenceContext = getRefMd(r, referenceContext);
        Map<String, String> boundUsers = bindings.get(Type.USER).bindReferences(r.getUsernames(), referenceContext);
        // Only the map's values are used. Blank ones are dropped, so two usernames where one binds
        // to an empty string leave a single UUID.
        Collection<String> validUserUuids = filterOutBlanks(boundUsers.values());
        r.getUserUuids().addAll(validUserUuids);
        
        Map<Long, String> boundGroups = bindings.get(Type.GROUP).bindReferences(r.getGroupIds(), referenceContext);
        Collection<String> validGroupUuids = filterOutBlanks(boundGroups.values());
        r.getGroupUuids().addAll(validGroupUuids);
    }

    public void bindUuidsToLocalIds(Role r, ReferenceContext referenceContext, ImportBindingMap bindings, ServiceContext sc,
    		List<Diagnostic> diagnostics) throws UnresolvedException
    {
        // The same clear-then-refill order as export, applied to the local lists.
        r.getUsernames().clear();
        r.getGroupIds().clear();
        referenceContext = getRefMd(r, referenceContext);
        Map<String, String> boundUsers = bindings.get(Type.USER).bindReferences(r.getUserUuids(), referenceContext);
        Collection<String> validUsernames = filterOutBlanks(boundUsers.values());
        r.getUsernames().addAll(validUsernames);

        Map<String, Long> boundGroups = bindings.get(Type.GROUP).bindReferences(r.getGroupUuids(), referenceContext);
        // Group ids are Long, so a null value, not a blank one, marks a group that did not bind.
        Collection<Long> validGroupIds = filterOutNulls(boundGroups.values());
        r.getGroupIds().addAll(validGroupIds);
    }

    public void extractReferences(Role r, ReferenceContext referenceContext, ExtractReferencesContext extractReferencesContext)
    {
        referenceContext = getRefMd(r, referenceContext);
        // Blank usernames and null group ids are not reported as references.
        Collection<String> usernames = filterOutBlanks(r.getUsernames());
        extractReferencesContext.add(ObjectReference.getListOfRefsForIds(referenceContext, Type.USER, usernames));
        Collection<Long> groupIds = filterOutNulls(r.getGroupIds());
        extractReferencesContext.add(ObjectReference.getListOfRefsForIds(referenceContext, Type.GROUP, groupIds));
    }
    
    private Collection<Long> filterOutNulls(Collection<Long> values) {
        // Collections2.filter returns a live filtered view over values, not a copy; callers here
        // use it at once.
        return Collections2.filter(values, Predicates.notNull());
    }
    
    private Collection<String> filterOutBlanks(Collection<String> values) {
        return Collections2.filter(values, (Predicate) NotBlankPredicate.INSTANCE);
    }

    private ReferenceContext getRefMd(Role r, ReferenceContext ctx) {
        // Uses isBlank, so a role name made only of whitespace adds no breadcrumb.
        return StringUtils.isBlank(r.getName()) ? ctx : ReferenceContext.refCtxBuilder(ctx).addBreadcrumb(r.getName()).build();
    }
}

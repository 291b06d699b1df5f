/*
 * Binds a RoleMap by passing each of its roles to BeanBinder with the unchanged reference context,
 * for export, import and reference extraction. Roles are changed in place inside the array that
 * getRoles returns. That same array is then set back on the map.
 */
package com.torneno.ix.data.binders;

import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.BeanBinder;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;

import java.util.List;

public class RoleMapBinder implements CustomBinder<RoleMap>
{

    @Override
    public void bindLocalIdsToUuids(RoleMap rm, ReferenceContext referenceContext, ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException
    {
        Role[] roles = rm.getRoles();

        // An empty role array leaves the map unchanged, and no per-role breadcrumb is added at
        // this level.
        for (Role role : roles)
        {
            BeanBinder.bindLocalIdsToUuids(role, referenceContext, bindings, sc, diagnostics);
        }

        // Writes back the array whose roles were just bound, so the map holds the bound roles even
        // if getRoles handed out a separate array.
        rm.setRoles(roles);
    }

    @Override
    public void bindUuidsToLocalIds(RoleMap rm, ReferenceContext referenceContext, ImportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException
    {
        Role[] roles = rm.getRoles();

        for (Role role : roles)
        {
            BeanBinder.bindUuidsToLocalIds(role, referenceContext, bindings, sc, diagnostics);
        }

        rm.setRoles(roles);

    }

    @Override
    public void extractReferences(RoleMap rm, ReferenceContext referenceContext, ExtractReferencesContext extractReferencesContext)
    {
        Role[] roles = rm.getRoles();
        for (Role role : roles)
        {
            BeanBinder.extractReferences(role, referenceContext, extractReferencesContext);
        }
    }

}

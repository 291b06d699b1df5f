/*
 * Binds each role in a role map by handing it to BeanBinder, in either direction, then sets the
 * same array back on the map. Roles are changed in place, and the binding options are not passed
 * on.
 */
package com.torneno.ix.data.binders;

import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.BeanBinder;
import com.torneno.ix.refs.BindingOptions;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;

import java.util.List;

public class RoleMapBinder implements CustomBinder<RoleMap> {

  @Override
  public void bindLocalIdsToUuids(
      RoleMap roleMap,
      ExportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException {
    Role[] roles = roleMap.getRoles();

    // The roles array is iterated directly, so it must be non-null; an exception from BeanBinder
    // stops the loop and leaves later roles unbound.
    for (Role role : roles) {
      BeanBinder.bindLocalIdsToUuids(role, bindings, sc, diagnostics);
    }

    roleMap.setRoles(roles);
  }

  @Override
  public void bindUuidsToLocalIds(
      RoleMap roleMap,
      ImportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException {
    Role[] roles = roleMap.getRoles();

    // Import walks the same array in the same order.
    for (Role role : roles) {
      BeanBinder.bindUuidsToLocalIds(role, bindings, sc, diagnostics);
    }

    roleMap.setRoles(roles);
  }
}

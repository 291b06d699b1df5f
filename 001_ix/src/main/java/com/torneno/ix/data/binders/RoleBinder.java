/*
 * Converts a role's members between local identifiers and UUIDs: usernames and group ids on
 * export, user and group UUIDs on import. Each direction first clears the target sets, then binds
 * member by member, adding only non-null results. A member that cannot be resolved is skipped
 * without failing, so the output can hold fewer members than the input. The binding options are
 * not consulted.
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
import com.torneno.suiteapi.common.Role;

import java.util.List;
import java.util.Set;

public class RoleBinder implements CustomBinder<Role> {

  @Override
  public void bindLocalIdsToUuids(
      Role role,
      ExportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException {

    // Remove pre-existing UUID fields
    role.getUserUuids().clear();
    // Clearing first keeps UUIDs left from earlier binding out of the result; the getters must
    // return non-null, mutable sets.
    role.getGroupUuids().clear();

    // Add binding if we can resolve the usernames
    Set<String> usernames = role.getUsernames();
    if (usernames != null) {
      for (String username : usernames) {
        try {
          // An UnresolvedException drops just this username; with users a and b where b is
          // unknown, one UUID is exported.
          String uuid = bindings.get(Type.USER).bind(username);
          if (uuid != null) {
            role.getUserUuids().add(uuid);
          }
        } catch (UnresolvedException e) {
        }
      }
    }

    // Add binding if we can resolve the groupIds
    Set<Long> groupIds = role.getGroupIds();
    if (groupIds != null) {
      for (Long groupId : groupIds) {
        try {
          // Group ids are bound the same way, each unresolved or null result being skipped.
          String uuid = bindings.get(Type.GROUP).bind(groupId);
          if (uuid != null) {
            role.getGroupUuids().add(uuid);
          }
        } catch (UnresolvedException e) {
        }
      }
    }
  }

  @Override
  public void bindUuidsToLocalIds(
      Role role,
      ImportBindingMap bindings,
      BindingOptions opts,
      ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException {

    // Remove pre-existing identifier fields
    role.getUsernames().clear();
    // Import clears usernames and group ids, then refills them from the UUID sets, so earlier
    // local identifiers are replaced.
    role.getGroupIds().clear();

    // Resolve users
    Set<String> userUuids = role.getUserUuids();
    if (userUuids != null) {
      for (String userUuid : userUuids) {
        try {
          String id = (String) bindings.get(Type.USER).bind(userUuid);
          if (id != null) {
            role.getUsernames().add(id);
          }
        } catch (UnresolvedException e) {
        }
      }
    }

    // Resolve groups
    Set<String> groupUuids = role.getGroupUuids();
    if (groupUuids != null) {
      for (String groupUuid : groupUuids) {
        try {
          // Group ids come back as Long and are added as they are.
          Long id = (Long) bindings.get(Type.GROUP).bind(groupUuid);
          if (id != null) {
            role.getGroupIds().add(id);
          }
        } catch (UnresolvedException e) {
        }
      }
    }
  }
}

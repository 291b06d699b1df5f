/* Stand-in for the server platform (not part of ix): the "personalization-binding-service", which maps the local ids
 * of users (username to username, when the user exists), groups and group types to their uuids and back. */
package com.torneno.suiteapi.personalization;

import com.torneno.ag.ExtendedGroupServiceImpl;
import com.torneno.services.HostBindingService;

public class PersonalizationBindingService extends HostBindingService {
  private final UserDirectory users;
  private final ExtendedGroupServiceImpl groups;
  private final GroupTypeServiceImpl groupTypes;

  public PersonalizationBindingService(UserDirectory users, ExtendedGroupServiceImpl groups, GroupTypeServiceImpl groupTypes) {
    this.users = users;
    this.groups = groups;
    this.groupTypes = groupTypes;
  }

  @Override
  protected String uuid(String typeKey, Object id) {
    switch (typeKey) {
      case "user":
        return users.exists((String) id) ? (String) id : null;
      case "group":
        return groups.getUuid((Long) id);
      case "groupType":
        return groupTypes.getUuid((Long) id);
      default:
        throw new UnsupportedOperationException("Cannot bind \"" + typeKey + "\" ids");
    }
  }

  @Override
  protected Object id(String typeKey, String uuid) {
    switch (typeKey) {
      case "user":
        return users.exists(uuid) ? uuid : null;
      case "group":
        return groups.getId(uuid);
      case "groupType":
        return groupTypes.getId(uuid);
      default:
        throw new UnsupportedOperationException("Cannot find \"" + typeKey + "\" uuids");
    }
  }

  @Override
  protected Class<?> idClass(String typeKey) {
    return "user".equals(typeKey) ? String.class : Long.class;
  }
}

/* Stand-in for the server platform (not part of ix): the "personalization-binding-service", which maps the local ids
 * of users (username to username, when the user exists), groups and group types to their uuids and back. */
package com.torneno.suiteapi.personalization;

import com.torneno.ag.ExtendedGroupServiceImpl;
import com.torneno.ix.binding.BindingService;
import com.torneno.services.ServiceContext;

import java.util.HashMap;
import java.util.Map;

public class PersonalizationBindingService implements BindingService {
  private final UserDirectory users;
  private final ExtendedGroupServiceImpl groups;
  private final GroupTypeServiceImpl groupTypes;

  public PersonalizationBindingService(UserDirectory users, ExtendedGroupServiceImpl groups, GroupTypeServiceImpl groupTypes) {
    this.users = users;
    this.groups = groups;
    this.groupTypes = groupTypes;
  }

  /** The answers are the same for every service context. */
  @Override
  public void setServiceContext(ServiceContext sc) {
  }

  @Override
  @SuppressWarnings("unchecked")
  public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {
    Map<String, U[]> result = new HashMap<>();
    for (Map.Entry<String, I[]> entry : ids.entrySet()) {
      I[] in = entry.getValue();
      String[] out = new String[in.length];
      for (int i = 0; i < in.length; i++) {
        switch (entry.getKey()) {
          case "user":
            out[i] = users.exists((String) in[i]) ? (String) in[i] : null;
            break;
          case "group":
            out[i] = groups.getUuid((Long) in[i]);
            break;
          case "groupType":
            out[i] = groupTypes.getUuid((Long) in[i]);
            break;
          default:
            throw new UnsupportedOperationException("Cannot bind \"" + entry.getKey() + "\" ids");
        }
      }
      result.put(entry.getKey(), (U[]) out);
    }
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <I, U> Map<String, I[]> find(Map<String, U[]> uuids) {
    Map<String, I[]> result = new HashMap<>();
    for (Map.Entry<String, U[]> entry : uuids.entrySet()) {
      U[] in = entry.getValue();
      Object[] out = "user".equals(entry.getKey()) ? new String[in.length] : new Long[in.length];
      for (int i = 0; i < in.length; i++) {
        switch (entry.getKey()) {
          case "user":
            out[i] = users.exists((String) in[i]) ? in[i] : null;
            break;
          case "group":
            out[i] = groups.getId((String) in[i]);
            break;
          case "groupType":
            out[i] = groupTypes.getId((String) in[i]);
            break;
          default:
            throw new UnsupportedOperationException("Cannot find \"" + entry.getKey() + "\" uuids");
        }
      }
      result.put(entry.getKey(), (I[]) out);
    }
    return result;
  }
}

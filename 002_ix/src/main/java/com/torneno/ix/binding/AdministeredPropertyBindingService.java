/*
 * Binds admin-console setting keys found under the "adminSetting" map entry, using one check in
 * both directions. Each key is kept as-is when the config object accepts it as a
 * namespace-qualified property key. A key is replaced by null when that lookup throws
 * IllegalArgumentException. bind and find differ only in that bind rejects arrays holding a null
 * element. Other map entries are ignored, and both methods return a map whose only key is
 * "adminSetting".
 */
package com.torneno.ix.binding;

import com.torneno.kougar.mapper.parameters.UuidMapParameterConverter;
import com.torneno.kougar.mapper.parameters.annotations.ConvertWith;
import com.torneno.services.ServiceContext;
import com.torneno.suite.cfg.adminconsole.AdminConsoleConfigObject;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class AdministeredPropertyBindingService implements BindingService {
  private final AdminConsoleConfigObject adminConsoleConfigObject;

  public AdministeredPropertyBindingService(AdminConsoleConfigObject adminConsoleConfigObject) {
    this.adminConsoleConfigObject = adminConsoleConfigObject;
  }

  public void setServiceContext(ServiceContext sc) {
    // The service context is not used
  }

  @SuppressWarnings("unchecked")
  public <I, U> Map<String, U[]> bind(Map<String, I[]> ids) {
    I[] propertyIds = ids.get("adminSetting");
    // A missing or empty array yields an empty String array cast to U[], and no lookup is made.
    if (propertyIds == null || propertyIds.length == 0) {
      return Collections.singletonMap("adminSetting", (U[]) new String[0]);
    }
    if (Iterables.any(Arrays.asList(propertyIds), Predicates.isNull())) {
      throw new NullPointerException("Binding of [null] local id is not allowed");
    }
    U[] uuids = (U[]) convertUuidOrId(propertyIds);
    return Collections.singletonMap("adminSetting", uuids);
  }

  @SuppressWarnings("unchecked")
  public <I, U> Map<String, I[]> find(@ConvertWith(UuidMapParameterConverter.class) Map<String, U[]> uuids) {
    U[] propertyUuids = uuids.get("adminSetting");
    if (propertyUuids == null || propertyUuids.length == 0) {
      return Collections.singletonMap("adminSetting", (I[]) new String[0]);
    }
    I[] ids = (I[]) convertUuidOrId(propertyUuids);
    return Collections.singletonMap("adminSetting", ids);
  }

  private <U> String[] convertUuidOrId(U[] propertyUuids) {
    String[] ids = new String[propertyUuids.length];
    for (int i = 0; i < ids.length; i++) {
      // Elements must be Strings; any other type fails here with ClassCastException.
      String uuid = (String) propertyUuids[i];
      try {
        // The returned property is discarded, so the call serves only as a validity check on the
        // key.
        adminConsoleConfigObject.getPropertyByNamespaceQualifiedKey(uuid);
        ids[i] = uuid;
      } catch (IllegalArgumentException e) {
        // A rejected key keeps its position as null so output indexes match input, e.g. ["a",
        // "bad"] with "bad" rejected gives ["a", null].
        ids[i] = null;
      }
    }
    return ids;
  }
}

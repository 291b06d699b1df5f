/*
 * Adapts group-with-direct-references values to the IX analysis persister. Each value is reported
 * as the group data type, its id and uuid are read from the wrapped group, and the whole wrapper
 * goes to analysis with no role map.
 */
package com.torneno.ix.analysis;

import com.torneno.ag.GroupAndDirectReferences;
import com.torneno.type.AppianTypeLong;

public class IaGroupPersister extends IaPersister<GroupAndDirectReferences, Long, String> {

  public IaGroupPersister(IaPersisterContext ctx) {
    super(ctx);
  }

  /**
   * Accepts only the group data type id, and any other key, null included, gives false.
   */
  public boolean supports(Object type) {
    return AppianTypeLong.GROUP.equals(type);
  }

  @Override
  protected Long getType(GroupAndDirectReferences value) {
    return AppianTypeLong.GROUP;
  }

  @Override
  protected Long getId(GroupAndDirectReferences value) {
    return value.getGroup().getId();
  }

  @Override
  protected String getUuid(GroupAndDirectReferences value) {
    return value.getGroup().getUuid();
  }

  @Override
  protected Object getObjectForIxCache(GroupAndDirectReferences value) {
    return value;
  }

  @Override
  protected Object getRoleMapForIxCache(GroupAndDirectReferences value) {
    return null;
  }

}

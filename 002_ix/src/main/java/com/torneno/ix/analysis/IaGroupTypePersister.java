/*
 * Adapts group type values to the IX analysis persister. Each one reports the group type data type
 * and its own id and uuid, and goes to analysis unchanged with no role map.
 */
package com.torneno.ix.analysis;

import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.type.AppianTypeLong;

public class IaGroupTypePersister extends IaPersister<GroupType, Long, String> {

  public IaGroupTypePersister(IaPersisterContext ctx) {
    super(ctx);
  }

  /**
   * Only the group type data type id matches, so group ids are left to the group persister.
   */
  public boolean supports(Object type) {
    return AppianTypeLong.GROUP_TYPE.equals(type);
  }

  @Override
  protected Long getType(GroupType value) {
    return AppianTypeLong.GROUP_TYPE;
  }

  @Override
  protected Long getId(GroupType value) {
    return value.getId();
  }

  @Override
  protected String getUuid(GroupType value) {
    return value.getUuid();
  }

  @Override
  protected Object getObjectForIxCache(GroupType value) {
    return value;
  }

  @Override
  protected Object getRoleMapForIxCache(GroupType value) {
    return null;
  }

}

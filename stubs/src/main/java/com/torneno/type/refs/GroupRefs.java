/* Stand-in for the server platform (not part of ix): functions from group ids to group references. */
package com.torneno.type.refs;

import com.google.common.base.Function;

public final class GroupRefs {
  public static final Function<Long, GroupRef> fromGroupId = GroupRef::new;

  private GroupRefs() {
  }
}

/* Stand-in for the server platform (not part of ix): a group with its direct member and administrator groups and
 * its membership rule. */
package com.torneno.ag;

import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.RuleSet;

import java.io.Serializable;

public class GroupAndDirectReferences implements Serializable {
  private final Group group;
  private final Long[] memberGroupIds;
  private final Long[] adminGroupIds;
  private final RuleSet ruleSet;

  public GroupAndDirectReferences(Group group, Long[] memberGroupIds, Long[] adminGroupIds, RuleSet ruleSet) {
    this.group = group;
    this.memberGroupIds = memberGroupIds;
    this.adminGroupIds = adminGroupIds;
    this.ruleSet = ruleSet;
  }

  public Group getGroup() {
    return group;
  }

  public Long[] getMemberGroupIds() {
    return memberGroupIds;
  }

  public Long[] getAdminGroupIds() {
    return adminGroupIds;
  }

  public RuleSet getRuleSet() {
    return ruleSet;
  }
}

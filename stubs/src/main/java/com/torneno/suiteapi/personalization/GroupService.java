/* Stand-in for the server platform (not part of ix): the group service. */
package com.torneno.suiteapi.personalization;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;

public interface GroupService {
  Group getGroup(Long id) throws InvalidGroupException;

  /** Creates the group with its creator as administrator; returns its id. */
  Long createGroup(Group group) throws AppianException;

  void updateGroup(Group group) throws AppianException;

  void removeAdminUsers(String[] usernames, Long groupId) throws InvalidGroupException;

  /** Sets the membership rule of the group named by the rule set's group id. */
  void updateRuleSetForGroup(RuleSet ruleSet) throws InvalidGroupException;
}

/* Stand-in for the server platform (not part of ix): the group type service. */
package com.torneno.suiteapi.personalization;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;

public interface GroupTypeService {
  GroupType getGroupType(Long id) throws InvalidGroupTypeException;

  GroupType[] getGroupTypes(Long[] ids) throws InvalidGroupTypeException;

  /** Creates the group type without attributes (they are added one by one); returns its id. */
  Long createGroupType(GroupType groupType) throws AppianException;

  /** Updates name and description; the attributes are kept. */
  void updateGroupType(GroupType groupType) throws AppianException;

  /** Adds the attribute, replacing one of the same name. */
  void addAttribute(Long groupTypeId, Attribute attribute) throws AppianException;

  void deleteAttribute(Long groupTypeId, String attributeName) throws AppianException;
}

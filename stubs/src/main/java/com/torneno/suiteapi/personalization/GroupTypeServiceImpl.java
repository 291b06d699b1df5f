/* Stand-in for the server platform (not part of ix): the group types, in memory (the K engine is not rebuilt); each
 * change is reported to the K tracked-changes listeners. */
package com.torneno.suiteapi.personalization;

import com.torneno.kougar.mapper.returns.KTxnOp;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.services.HostStore;
import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupTypeServiceImpl implements GroupTypeService {
  private final HostStore<GroupType> store = new HostStore<>();

  @Override
  public GroupType getGroupType(Long id) throws InvalidGroupTypeException {
    GroupType groupType = store.get(id);
    if (groupType == null) {
      throw new InvalidGroupTypeException("No group type with id " + id);
    }
    return groupType;
  }

  @Override
  public GroupType[] getGroupTypes(Long[] ids) throws InvalidGroupTypeException {
    GroupType[] groupTypes = new GroupType[ids.length];
    for (int i = 0; i < ids.length; i++) {
      groupTypes[i] = getGroupType(ids[i]);
    }
    return groupTypes;
  }

  @Override
  public synchronized Long createGroupType(GroupType groupType) {
    Long id = store.newId();
    groupType.setId(id);
    groupType.setUuid(HostStore.uuidOrNew(groupType.getUuid()));
    GroupType stored = HostStore.copy(groupType);
    stored.setAttributes(new Attribute[0]);
    save(id, stored);
    return id;
  }

  @Override
  public synchronized void updateGroupType(GroupType groupType) throws InvalidGroupTypeException {
    GroupType stored = getGroupType(groupType.getId());
    stored.setGroupTypeName(groupType.getGroupTypeName());
    stored.setDescription(groupType.getDescription());
    save(stored.getId(), stored);
  }

  @Override
  public synchronized void addAttribute(Long groupTypeId, Attribute attribute) throws InvalidGroupTypeException {
    GroupType stored = getGroupType(groupTypeId);
    List<Attribute> attributes = withoutAttribute(stored, attribute.getName());
    attributes.add(attribute);
    stored.setAttributes(attributes.toArray(new Attribute[0]));
    save(groupTypeId, stored);
  }

  @Override
  public synchronized void deleteAttribute(Long groupTypeId, String attributeName) throws InvalidGroupTypeException {
    GroupType stored = getGroupType(groupTypeId);
    stored.setAttributes(withoutAttribute(stored, attributeName).toArray(new Attribute[0]));
    save(groupTypeId, stored);
  }

  private void save(Long id, GroupType groupType) {
    store.put(id, groupType.getUuid(), groupType);
    ReturnConversionMap.trackChange(KTxnOp.KTxnOpType.UPSERT, AppianTypeLong.GROUP_TYPE, groupType.getUuid(), null);
  }

  private static List<Attribute> withoutAttribute(GroupType groupType, String name) {
    List<Attribute> attributes = new ArrayList<>(Arrays.asList(groupType.getAttributes()));
    attributes.removeIf(a -> a.getName().equals(name));
    return attributes;
  }

  /** The ids of all group types, in the order they were created. */
  public List<Long> getIds() {
    return store.getIds();
  }

  public Long getId(String uuid) {
    return store.getId(uuid);
  }

  public String getUuid(Long id) {
    return store.getUuid(id);
  }
}

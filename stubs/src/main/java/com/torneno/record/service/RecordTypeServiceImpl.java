/* Stand-in for the server platform (not part of ix): record types in a table of the in-memory primary data source; the
 * stand-in has no system record types, so all of them are non-system. Changes are tracked as RDBMS transactions. */
package com.torneno.record.service;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.rdbms.hb.SecuredEntityStore;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.torneno.services.spring.ServiceContextProvider;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RecordTypeServiceImpl implements RecordTypeService {
  private final SecuredEntityStore<RecordType> store;

  public RecordTypeServiceImpl(ServiceContextProvider scp) {
    store = new SecuredEntityStore<>("record type", rt -> RecordType.QNAME, () -> scp.get().getIdentity().getIdentity(), Roles.RECORD_TYPE_ADMIN);
  }

  @Override
  public RecordType get(Long id, RecordTypeDao.View view) throws ObjectNotFoundException {
    return store.get(id);
  }

  /** The template must be a RecordType (what the record type haul holds). */
  @Override
  public Long create(RecordTypeTemplate recordType) {
    return store.create((RecordType) recordType);
  }

  @Override
  public void update(RecordTypeTemplate recordType) throws ObjectNotFoundException {
    store.update((RecordType) recordType);
  }

  @Override
  public RoleMap getRoleMap(Long id) throws ObjectNotFoundException {
    return store.getRoleMap(id);
  }

  @Override
  public void setRoleMap(Long id, RoleMap roleMap) throws ObjectNotFoundException {
    store.setRoleMap(id, roleMap);
  }

  @Override
  public List<RecordTypeSummary> getAllNonSystemRecordTypes() {
    return store.getAll().stream().map(rt -> new RecordTypeSummary(rt.getId())).collect(Collectors.toList());
  }

  @Override
  public Map<Long, String> getRecordTypeUuidsFromIds(Long[] ids) {
    return store.getUuidsFromIds(ids);
  }

  @Override
  public Map<String, Long> getIdsFromUuids(String[] uuids) {
    return store.getIdsFromUuids(uuids);
  }
}

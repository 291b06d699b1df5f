/* Stand-in for the server platform (not part of ix): the record type service. */
package com.torneno.record.service;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.security.acl.RoleMap;

import java.util.List;
import java.util.Map;

public interface RecordTypeService {
  RecordType get(Long id, RecordTypeDao.View view) throws ObjectNotFoundException;

  Long create(RecordTypeTemplate recordType);

  void update(RecordTypeTemplate recordType) throws ObjectNotFoundException;

  RoleMap getRoleMap(Long id) throws ObjectNotFoundException;

  void setRoleMap(Long id, RoleMap roleMap) throws ObjectNotFoundException;

  List<RecordTypeSummary> getAllNonSystemRecordTypes();

  Map<Long, String> getRecordTypeUuidsFromIds(Long[] ids);

  Map<String, Long> getIdsFromUuids(String[] uuids);
}

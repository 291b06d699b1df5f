/* Stand-in for the server platform (not part of ix): knows the id of the record type datatype (looked up by its QName in the
 * host's type service on first use). */
package com.torneno.record.domain;

import com.torneno.suiteapi.common.ServiceLocator;

public final class RecordTypeManager {
  private static final RecordTypeManager INSTANCE = new RecordTypeManager();

  private volatile Long recordTypeId;

  private RecordTypeManager() {
  }

  public static RecordTypeManager getInstance() {
    return INSTANCE;
  }

  public Long getRecordTypeId() {
    if (recordTypeId == null) {
      recordTypeId = ServiceLocator.getTypeService(ServiceLocator.getAdministratorServiceContext())
          .getTypeByQualifiedName(RecordType.QNAME).getId();
    }
    return recordTypeId;
  }
}

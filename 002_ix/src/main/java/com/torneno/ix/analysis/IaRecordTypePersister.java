/*
 * Adapts record types to the IaPersister contract, using a type id resolved through IaType rather
 * than a fixed constant. Id, uuid and role map come from the record type, and the record type
 * itself is cached.
 */
package com.torneno.ix.analysis;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.record.domain.RecordType;

public class IaRecordTypePersister extends IaPersister<RecordType, Long, String> {
  /**
   * Resolved once per instance. Field initializers run after super(ctx) returns, so the inherited
   * dtp is already set when this line runs.
   */
  private Long recordTypeTypeId = IaType.RECORD_TYPE.getTypeId(dtp);

  public IaRecordTypePersister(IaPersisterContext ctx) {
    super(ctx);
  }

  @Override
  public boolean supports(Object type) {
    return recordTypeTypeId.equals(type);
  }

  @Override
  protected Long getType(RecordType value) {
    return recordTypeTypeId;
  }

  @Override
  protected Long getId(RecordType value) {
    return value.getId();
  }

  @Override
  protected String getUuid(RecordType value) {
    return value.getUuid();
  }

  @Override
  protected Object getObjectForIxCache(RecordType value) {
    return value;
  }

  @Override
  protected Object getRoleMapForIxCache(RecordType value) {
    return value.getRoleMap();
  }
}

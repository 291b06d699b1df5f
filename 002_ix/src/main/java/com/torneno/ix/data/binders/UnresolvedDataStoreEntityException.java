package com.torneno.ix.data.binders;

import com.torneno.ix.binding.UnresolvedException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a data store ref specifies an entity uuid that does not appear in the source data store
 */
public class UnresolvedDataStoreEntityException extends UnresolvedException{
  private static final long serialVersionUID = 1L;
  private final String entityUuid;
  private final Long dataStoreId;
  private final String dataStoreUuid;
  private final ErrorCode errorCode;
  private final Object[] errorCodeArguments;
  
  public UnresolvedDataStoreEntityException(String entityUuid, String  dataStoreUuid, Long  dataStoreId) {
    super(null, entityUuid, null);
    this.entityUuid = entityUuid;
    this.dataStoreId = dataStoreId;
    this.dataStoreUuid = dataStoreUuid;
    errorCode = ErrorCode.BINDING_UNRESOLVED_REF_NO_ENTITY_IN_DATA_STORE;
    errorCodeArguments = new Object[] { entityUuid, dataStoreUuid, String.valueOf(dataStoreId) };
  }

  @Override
  public ErrorCode getErrorCode() {
    return errorCode;
  }

  @Override
  protected Object[] getErrorCodeArguments() {
    return errorCodeArguments;
  }

  @Override
  public String toString() {
    // be explicit about what info is displayed rather than relying on defaults
    return getClass().getName() + ": entityUuid=" + entityUuid + ", dataStoreId=" + dataStoreId + ", dataStoreUuid=" + dataStoreUuid + ": "
        + getMessage();
  }

  public String getDataStoreUuid() {
    return dataStoreUuid;
  }

  public Long getDataStoreId() {
    return dataStoreId;
  }

  public String getEntityUuid() {
    return entityUuid;
  }

}

/*
 * Signals an entity uuid that could not be found in a data store. It reports a fixed error code
 * whose arguments are the entity uuid, the data store uuid and the data store id as text.
 */
package com.torneno.ix.refs;

import com.torneno.ix.binding.UnresolvedException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class UnresolvedDataStoreEntityException extends UnresolvedException {
  private final String entityUuid;
  private final Long dataStoreId;
  private final String dataStoreUuid;
  private final ErrorCode errorCode;
  private final Object[] errorCodeArguments;

  public UnresolvedDataStoreEntityException(String entityUuid, String dataStoreUuid, Long dataStoreId) {
    // Passes no type and no cause, with the entity uuid as the second argument.
    super(null, entityUuid, null);

    this.entityUuid = entityUuid;
    this.dataStoreId = dataStoreId;
    this.dataStoreUuid = dataStoreUuid;

    this.errorCode = ErrorCode.BINDING_UNRESOLVED_REF_NO_ENTITY_IN_DATA_STORE;
    // String.valueOf turns a null id into the text "null".
    this.errorCodeArguments = new Object[] { entityUuid, dataStoreUuid, String.valueOf(dataStoreId) };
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
    return getClass().getName() + ": entityUuid=" + entityUuid + ", dataStoreId=" + dataStoreId + ", dataStoreUuid=" + dataStoreUuid + ": "
    + getMessage();
  }
}

/* Stand-in for the server platform (not part of ix): a data source failed validation, for the given reason. */
package com.torneno.rdbms.datasource;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class DataSourceValidationException extends AppianException {
  private final DataSourceValidator.DataSourceValidationType dataSourceValidationType;

  public DataSourceValidationException(DataSourceValidator.DataSourceValidationType type, String message) {
    super(message);
    this.dataSourceValidationType = type;
  }

  public DataSourceValidator.DataSourceValidationType getDataSourceValidationType() {
    return dataSourceValidationType;
  }
}

/* Stand-in for the server platform (not part of ix): a data store with the result of checking it. */
package com.torneno.type.external;

import com.torneno.type.external.config.PersistedDataStoreConfig;

public class DataStoreConfigWithValidationResult {
  private final PersistedDataStoreConfig dsc;
  private final ValidationResult validationResult;

  public DataStoreConfigWithValidationResult(PersistedDataStoreConfig dsc, ValidationResult validationResult) {
    this.dsc = dsc;
    this.validationResult = validationResult;
  }

  public PersistedDataStoreConfig getDsc() {
    return dsc;
  }

  public ValidationResult getValidationResult() {
    return validationResult;
  }
}

/* Stand-in for the server platform (not part of ix): the data stores whose schemas a datatype change touches, split into
 * those that will be brought up to date automatically and those that will not. */
package com.torneno.type.external;

import java.util.List;

public class SchemaValidationResult {
  private final List<DataStoreConfigWithValidationResult> willAutoUpdate;
  private final List<DataStoreConfigWithValidationResult> willNotAutoUpdate;

  public SchemaValidationResult(List<DataStoreConfigWithValidationResult> willAutoUpdate,
    List<DataStoreConfigWithValidationResult> willNotAutoUpdate) {
    this.willAutoUpdate = willAutoUpdate;
    this.willNotAutoUpdate = willNotAutoUpdate;
  }

  public List<DataStoreConfigWithValidationResult> dataStoresThatWillAutoUpdate() {
    return willAutoUpdate;
  }

  public List<DataStoreConfigWithValidationResult> dataStoresThatWillNotAutoUpdate() {
    return willNotAutoUpdate;
  }
}

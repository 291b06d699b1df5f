/* Stand-in for the server platform (not part of ix): a reference to an entity of a data store, by composite id
 * ("<dataStoreId>:<entityUuid>") and composite uuid ("<dataStoreUuid>:<entityUuid>"). */
package com.torneno.type.refs;

import java.io.Serializable;

public class DataStoreEntityRef implements Ref<String, String>, Serializable {
  private String id;
  private String uuid;

  public DataStoreEntityRef() {
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public DataStoreEntityRef build(String id, String uuid) {
    DataStoreEntityRef ref = new DataStoreEntityRef();
    ref.id = id;
    ref.uuid = uuid;
    return ref;
  }
}

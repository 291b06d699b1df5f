/* Stand-in for the server platform (not part of ix): the content object in which the content service keeps one version
 * of a data store configuration. */
package com.torneno.type.external.config.content;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.type.external.config.PersistedDataStoreConfig;

public class DataStoreConfigContent extends Content {
  private PersistedDataStoreConfig dataStoreConfig;

  public DataStoreConfigContent() {
    super(ContentConstants.TYPE_DATA_STORE, 0);
  }

  public PersistedDataStoreConfig getDataStoreConfig() {
    return dataStoreConfig;
  }

  public void setDataStoreConfig(PersistedDataStoreConfig dataStoreConfig) {
    this.dataStoreConfig = dataStoreConfig;
  }
}

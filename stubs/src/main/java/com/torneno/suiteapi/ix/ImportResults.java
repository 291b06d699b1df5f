/* Stand-in for the server platform (not part of ix): the results of an import through the public API: the log
 * document and the objects created, updated and failed. */
package com.torneno.suiteapi.ix;

import java.util.List;

public class ImportResults {
  private final Long logDocumentId;
  private final List<ImportObject> createdObjects;
  private final List<ImportObject> updatedObjects;
  private final List<ImportObject> failedObjects;

  public ImportResults(Long logDocumentId, List<ImportObject> createdObjects, List<ImportObject> updatedObjects,
      List<ImportObject> failedObjects) {
    this.logDocumentId = logDocumentId;
    this.createdObjects = createdObjects;
    this.updatedObjects = updatedObjects;
    this.failedObjects = failedObjects;
  }

  @Override
  public String toString() {
    return "log document " + logDocumentId + "\ncreated " + createdObjects + "\nupdated " + updatedObjects + "\nfailed "
        + failedObjects;
  }
}

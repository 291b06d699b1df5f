/* Stand-in for the server platform (not part of ix): the outcome of an import: package name, objects expected and
 * imported, and the content document holding the import log. */
package com.torneno.applications;

public class ImportDetails {
  private final String applicationName;
  private final int numExpected;
  private final int numImported;
  private final Long logDocumentId;

  public ImportDetails(String applicationName, int numExpected, int numImported, Long logDocumentId) {
    this.applicationName = applicationName;
    this.numExpected = numExpected;
    this.numImported = numImported;
    this.logDocumentId = logDocumentId;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public int getNumExpected() {
    return numExpected;
  }

  public int getNumImported() {
    return numImported;
  }

  public Long getLogDocumentId() {
    return logDocumentId;
  }

  @Override
  public String toString() {
    return "Import of " + applicationName + ": " + numImported + " of " + numExpected + " objects imported, log document "
        + logDocumentId;
  }
}

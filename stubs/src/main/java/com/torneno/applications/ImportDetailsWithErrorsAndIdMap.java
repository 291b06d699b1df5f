/* Stand-in for the server platform (not part of ix): the outcome of a designer import, with the failures and the
 * ids the imported objects got. */
package com.torneno.applications;

import com.torneno.ix.binding.GlobalBindingMap;

public class ImportDetailsWithErrorsAndIdMap extends ImportDetails {
  private final String errors;
  private final GlobalBindingMap idMap;
  private String parametersFilename;
  private String secondaryPackageName;

  public ImportDetailsWithErrorsAndIdMap(ImportDetails details, String errors, GlobalBindingMap idMap) {
    super(details.getApplicationName(), details.getNumExpected(), details.getNumImported(), details.getLogDocumentId());
    this.errors = errors;
    this.idMap = idMap;
  }

  public void setParametersFilename(String parametersFilename) {
    this.parametersFilename = parametersFilename;
  }

  public void setSecondaryPackageName(String secondaryPackageName) {
    this.secondaryPackageName = secondaryPackageName;
  }

  @Override
  public String toString() {
    return super.toString() + (secondaryPackageName == null ? "" : ", secondary package " + secondaryPackageName)
        + (parametersFilename == null ? "" : ", parameters " + parametersFilename) + "\nids: " + idMap
        + (errors.isEmpty() ? "" : "\nfailed:\n" + errors);
  }
}

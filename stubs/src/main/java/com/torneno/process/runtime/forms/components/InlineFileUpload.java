/* Stand-in for the server platform (not part of ix): the file upload form component. */
package com.torneno.process.runtime.forms.components;

public final class InlineFileUpload {
  private InlineFileUpload() {
  }

  /** The settings of the component that refer to content: the folder to save in, the document to replace. */
  public enum Properties {
    SAVE_IN_FOLDER("saveInFolder"), DOCUMENT_TO_REPLACE("documentToReplace");

    private final String property;

    Properties(String property) {
      this.property = property;
    }

    public String getProperty() {
      return property;
    }
  }
}

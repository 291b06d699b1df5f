/* Stand-in for the server platform (not part of ix): a content folder. */
package com.torneno.suiteapi.content;

public class Folder extends Content {
  public Folder() {
    this(SUBTYPE_FOLDER_KNOWLEDGE);
  }

  protected Folder(int subtype) {
    super(TYPE_FOLDER, subtype);
  }
}

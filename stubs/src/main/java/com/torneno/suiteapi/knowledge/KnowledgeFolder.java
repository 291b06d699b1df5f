/* Stand-in for the server platform (not part of ix): a folder of a knowledge center. */
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Folder;

public class KnowledgeFolder extends Folder {
  public KnowledgeFolder() {
    super(SUBTYPE_FOLDER_KNOWLEDGE);
  }
}

/* Stand-in for the server platform (not part of ix): a folder of rules and constants. */
package com.torneno.suiteapi.rules;

import com.torneno.suiteapi.content.Folder;

public class RulesFolder extends Folder {
  public RulesFolder() {
    super(SUBTYPE_FOLDER_RULES);
  }
}

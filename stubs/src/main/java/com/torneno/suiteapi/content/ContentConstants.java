/* Stand-in for the server platform (not part of ix): the constants of the content service (versions, uniqueness modes,
 * updatable columns, content type codes, the knowledge root). */
package com.torneno.suiteapi.content;

public interface ContentConstants {
  int VERSION_ORIGINAL = 0;
  int VERSION_CURRENT = -1;

  /** Uniqueness modes of create/createVersion/updateFields. */
  int UNIQUE_NONE = 0;
  /** No other content of the same type under the same parent has the name. */
  int UNIQUE_FOR_TYPE = 1;
  /** No other content of the same type has the name (rule names are global). */
  int UNIQUE_FOR_SYSTEM_RULES_LATEST_VERSION = 2;

  /** Columns of updateFields and of the paging sorts. */
  int COLUMN_ID = 0;
  int COLUMN_NAME = 1;
  int COLUMN_DESCRIPTION = 2;
  int COLUMN_VISIBILITY = 3;
  int COLUMN_FORUM = 4;
  int COLUMN_EXPIRATION_DAYS = 5;
  int COLUMN_ATTRIBUTES = 6;
  int COLUMN_SIZE = 7;
  int COLUMN_VERSION_ID = 8;

  /** Content type codes (bit flags, so a type mask selects several). Subclasses outside this package
   * (data stores, applications) set theirs with Content.setType. */
  int TYPE_KNOWLEDGE_CENTER = 1;
  int TYPE_FOLDER = 2;
  int TYPE_DOCUMENT = 4;
  int TYPE_COMMUNITY = 8;
  int TYPE_RULES = 32;
  int TYPE_APPLICATION = 64;
  int TYPE_DATA_STORE = 128;

  /** Subtypes of TYPE_KNOWLEDGE_CENTER, TYPE_FOLDER and TYPE_RULES. */
  int SUBTYPE_KC_COMMUNITY = 0;
  int SUBTYPE_KC_PERSONAL = 1;
  int SUBTYPE_FOLDER_KNOWLEDGE = 0;
  int SUBTYPE_FOLDER_RULES = 1;
  int SUBTYPE_RULE_CONSTANT = 0;
  int SUBTYPE_RULE_FREEFORM = 1;
  int SUBTYPE_RULE_DECISION_TABLE = 2;
  int SUBTYPE_RULE_QUERY = 3;

  /** The root folder of the knowledge centers and communities. */
  long KNOWLEDGE_ROOT = 1L;
}

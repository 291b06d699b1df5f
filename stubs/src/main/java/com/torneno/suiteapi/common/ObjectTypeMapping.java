/* Stand-in for the server platform (not part of ix): the type numbers of local object references (LocalObject). */
package com.torneno.suiteapi.common;

import java.util.HashMap;
import java.util.Map;

public final class ObjectTypeMapping {
  public static final Integer TYPE_USER = 1;
  public static final Integer TYPE_GROUP = 2;
  public static final Integer TYPE_GROUP_TYPE = 3;
  public static final Integer TYPE_EMAIL_ADDRESS = 4;
  public static final Integer TYPE_CONTENT = 5;
  public static final Integer TYPE_DOCUMENT = 6;
  public static final Integer TYPE_FOLDER = 7;
  public static final Integer TYPE_KNOWLEDGE_CENTER = 8;
  public static final Integer TYPE_COMMUNITY = 9;
  public static final Integer TYPE_FORUM = 10;
  public static final Integer TYPE_PAGE = 11;
  public static final Integer TYPE_PORTLET = 12;
  public static final Integer TYPE_BPM_PROCESS_MODEL = 13;

  private static final Map<Integer, String> NAMES = new HashMap<>();

  static {
    NAMES.put(TYPE_USER, "User");
    NAMES.put(TYPE_GROUP, "Group");
    NAMES.put(TYPE_GROUP_TYPE, "Group Type");
    NAMES.put(TYPE_EMAIL_ADDRESS, "Email Address");
    NAMES.put(TYPE_CONTENT, "Content");
    NAMES.put(TYPE_DOCUMENT, "Document");
    NAMES.put(TYPE_FOLDER, "Folder");
    NAMES.put(TYPE_KNOWLEDGE_CENTER, "Knowledge Center");
    NAMES.put(TYPE_COMMUNITY, "Community");
    NAMES.put(TYPE_FORUM, "Forum");
    NAMES.put(TYPE_PAGE, "Page");
    NAMES.put(TYPE_PORTLET, "Portlet");
    NAMES.put(TYPE_BPM_PROCESS_MODEL, "Process Model");
  }

  private ObjectTypeMapping() {
  }

  /** The display name of the type, or the number itself for an unknown type. */
  public static String getTypeName(Integer type) {
    return NAMES.getOrDefault(type, String.valueOf(type));
  }
}

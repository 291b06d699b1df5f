/* Stand-in for the server platform (not part of ix): maps the object types of local objects to their datatype ids. */
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.type.AppianTypeLong;

import java.util.HashMap;
import java.util.Map;

public final class TypedVariable {
  private static final Map<Integer, Long> DATATYPE_BY_OBJECT_TYPE = new HashMap<>();

  static {
    DATATYPE_BY_OBJECT_TYPE.put(ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL, AppianTypeLong.PROCESS_MODEL);
    DATATYPE_BY_OBJECT_TYPE.put(ObjectTypeMapping.TYPE_COMMUNITY, AppianTypeLong.COMMUNITY);
    DATATYPE_BY_OBJECT_TYPE.put(ObjectTypeMapping.TYPE_CONTENT, AppianTypeLong.CONTENT_ITEM);
    DATATYPE_BY_OBJECT_TYPE.put(ObjectTypeMapping.TYPE_DOCUMENT, AppianTypeLong.DOCUMENT);
    DATATYPE_BY_OBJECT_TYPE.put(ObjectTypeMapping.TYPE_EMAIL_ADDRESS, AppianTypeLong.EMAIL_ADDRESS);
    DATATYPE_BY_OBJECT_TYPE.put(ObjectTypeMapping.TYPE_FOLDER, AppianTypeLong.FOLDER);
    DATATYPE_BY_OBJECT_TYPE.put(ObjectTypeMapping.TYPE_FORUM, AppianTypeLong.FORUM);
    DATATYPE_BY_OBJECT_TYPE.put(ObjectTypeMapping.TYPE_GROUP, AppianTypeLong.GROUP);
    DATATYPE_BY_OBJECT_TYPE.put(ObjectTypeMapping.TYPE_GROUP_TYPE, AppianTypeLong.GROUP_TYPE);
    DATATYPE_BY_OBJECT_TYPE.put(ObjectTypeMapping.TYPE_KNOWLEDGE_CENTER, AppianTypeLong.KNOWLEDGE_CENTER);
    DATATYPE_BY_OBJECT_TYPE.put(ObjectTypeMapping.TYPE_PAGE, AppianTypeLong.PAGE);
    DATATYPE_BY_OBJECT_TYPE.put(ObjectTypeMapping.TYPE_PORTLET, AppianTypeLong.PORTLET);
    DATATYPE_BY_OBJECT_TYPE.put(ObjectTypeMapping.TYPE_USER, AppianTypeLong.USERNAME);
  }

  private TypedVariable() {
  }

  /** The datatype id of values of the given object type, or -1 when the type has none. */
  public static int getTypeFromObjectTypeMappingType(int objectType) {
    Long datatypeId = DATATYPE_BY_OBJECT_TYPE.get(objectType);
    return datatypeId == null ? -1 : datatypeId.intValue();
  }
}

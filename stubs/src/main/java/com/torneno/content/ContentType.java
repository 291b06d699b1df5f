/* Stand-in for the server platform (not part of ix): the datatype of each kind of content object, from its type and
 * subtype codes. */
package com.torneno.content;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.type.AppianTypeLong;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public final class ContentType {
  private static final Set<Long> CONTENT_DATATYPE_IDS = ImmutableSet.of(AppianTypeLong.CONTENT_ITEM,
      AppianTypeLong.KNOWLEDGE_CENTER, AppianTypeLong.COMMUNITY, AppianTypeLong.FOLDER, AppianTypeLong.RULE_FOLDER,
      AppianTypeLong.DOCUMENT, AppianTypeLong.CONTENT_CONSTANT, AppianTypeLong.CONTENT_FREEFORM_RULE,
      AppianTypeLong.QUERY_RULE, AppianTypeLong.CONTENT_RULE, AppianTypeLong.APPLICATION, AppianTypeLong.DATA_STORE);

  private ContentType() {
  }

  /** The datatype ids of all kinds of content objects. */
  public static Set<Long> getContentDatatypeIds() {
    return CONTENT_DATATYPE_IDS;
  }

  public static Long getDatatypeId(Content c) {
    int type = c.getType() == null ? 0 : c.getType();
    int subtype = c.getSubtype() == null ? 0 : c.getSubtype();
    switch (type) {
      case ContentConstants.TYPE_KNOWLEDGE_CENTER:
        return AppianTypeLong.KNOWLEDGE_CENTER;
      case ContentConstants.TYPE_COMMUNITY:
        return AppianTypeLong.COMMUNITY;
      case ContentConstants.TYPE_FOLDER:
        return subtype == ContentConstants.SUBTYPE_FOLDER_RULES ? AppianTypeLong.RULE_FOLDER : AppianTypeLong.FOLDER;
      case ContentConstants.TYPE_DOCUMENT:
        return AppianTypeLong.DOCUMENT;
      case ContentConstants.TYPE_RULES:
        switch (subtype) {
          case ContentConstants.SUBTYPE_RULE_CONSTANT:
            return AppianTypeLong.CONTENT_CONSTANT;
          case ContentConstants.SUBTYPE_RULE_FREEFORM:
            return AppianTypeLong.CONTENT_FREEFORM_RULE;
          case ContentConstants.SUBTYPE_RULE_QUERY:
            return AppianTypeLong.QUERY_RULE;
          default:
            return AppianTypeLong.CONTENT_RULE;
        }
      case ContentConstants.TYPE_APPLICATION:
        return AppianTypeLong.APPLICATION;
      case ContentConstants.TYPE_DATA_STORE:
        return AppianTypeLong.DATA_STORE;
      default:
        return AppianTypeLong.CONTENT_ITEM;
    }
  }
}

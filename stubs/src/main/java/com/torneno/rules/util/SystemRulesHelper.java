/* Stand-in for the server platform (not part of ix): the system rules (uuids starting with SYSTEM_SYSRULES) and whether
 * they may be edited, which the system property "ix.systemRulesEditing" turns on. */
package com.torneno.rules.util;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentRoleMap;

public final class SystemRulesHelper {
  private static final String SYSTEM_RULES_PREFIX = "SYSTEM_SYSRULES";

  private SystemRulesHelper() {
  }

  public static boolean isSystemRulesEditingEnabled() {
    return Boolean.getBoolean("ix.systemRulesEditing");
  }

  public static boolean isSystemRule(Content content) {
    return content.getUuid() != null && content.getUuid().startsWith(SYSTEM_RULES_PREFIX);
  }

  /** The role map to export with the content: none for a system rule (its security is the target's own). */
  public static ContentRoleMap cleanupForExport(Content content, ContentRoleMap roleMap) {
    return isSystemRule(content) ? null : roleMap;
  }
}

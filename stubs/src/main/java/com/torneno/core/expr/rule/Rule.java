/* Stand-in for the server platform (not part of ix): the expression engine's view of a rule (a constant, an expression rule
 * or a query rule) held as a content item. */
package com.torneno.core.expr.rule;

import java.util.Objects;

public class Rule {
  public enum Type {
    CONSTANT, FREEFORM, QUERY_RULE
  }

  private final Type type;
  private final Long contentId;
  private final String uuid;
  private final String name;

  public Rule(Type type, Long contentId, String uuid, String name) {
    this.type = type;
    this.contentId = contentId;
    this.uuid = uuid;
    this.name = name;
  }

  public Type getType() {
    return type;
  }

  public Long getContentId() {
    return contentId;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  /** System rules ship with the platform; their uuids start with SYSTEM_. */
  public boolean isSystem() {
    return isSystemUuid(uuid);
  }

  public static boolean isSystemUuid(String uuid) {
    return uuid != null && uuid.startsWith("SYSTEM_");
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Rule && Objects.equals(((Rule) o).contentId, contentId) && Objects.equals(((Rule) o).uuid, uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(contentId, uuid);
  }

  @Override
  public String toString() {
    return type + "[" + name + ", id=" + contentId + ", uuid=" + uuid + "]";
  }
}

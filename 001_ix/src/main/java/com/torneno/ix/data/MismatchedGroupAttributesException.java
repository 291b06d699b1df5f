/*
 * Signals that a group's attributes do not match its group type's attributes, keeping both arrays
 * and turning them into two text arguments for the error code, with the group's list first and the
 * group type's list second.
 */
package com.torneno.ix.data;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.personalization.Attribute;

public class MismatchedGroupAttributesException extends AppianException {
  private static final long serialVersionUID = 1L;

  private final Attribute[] groupTypeAttrs;
  private final Attribute[] groupAttrs;

  public MismatchedGroupAttributesException(Attribute[] groupTypeAttrs, Attribute[] groupAttrs) {
    this.groupTypeAttrs = groupTypeAttrs;
    this.groupAttrs = groupAttrs;
  }

  public Attribute[] getGroupTypeAttrs() {
    return groupTypeAttrs;
  }

  public Attribute[] getGroupAttrs() {
    return groupAttrs;
  }

  @Override
  public ErrorCode getErrorCode() {
    return ErrorCode.IX_MISMATCHED_GROUP_ATTRIBUTE;
  }

  @Override
  public Object[] getErrorCodeArguments() {
    // Argument order is fixed: index 0 is the group's attributes and index 1 is the group type's,
    // whatever order the constructor received them in.
    return new Object[] { getAttributesAsString(groupAttrs), getAttributesAsString(groupTypeAttrs) };
  }

  private String getAttributesAsString(Attribute[] attributes) {
    // A null or empty array gives "[]". A non-empty one gets no brackets: attributes a (Text) and
    // b (Number) give "a" (Text), "b" (Number).
    if (attributes == null || attributes.length == 0) {
      return "[]";
    } else {
      StringBuilder msg = new StringBuilder();
      for (int i = 0; i < attributes.length; i++) {
        if (i > 0) {
          msg.append(", ");
        }

        Attribute attr = attributes[i];
        msg.append("\"" + attr.getName() + "\" (" + attr.getTypeName() + ")");
      }

      return msg.toString();
    }
  }
}

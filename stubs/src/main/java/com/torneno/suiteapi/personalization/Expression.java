/* Stand-in for the server platform (not part of ix): one condition of a group membership rule. The group type it
 * tests is held by id; the private field entityTypeUuid carries that group type's uuid in a package. */
package com.torneno.suiteapi.personalization;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.GroupMembershipExpressionBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

@ComplexForeignKey(nullable = true, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = GroupMembershipExpressionBinder.class)
public class Expression implements Serializable {
  /** The entity type of a condition on users rather than on the groups of a group type. */
  public static final Long ENTITY_TYPE_ID_USER = 0L;

  private Long entityTypeId;
  @XmlElement
  private String entityTypeUuid;
  private String attributeName;
  private String operator;
  private String value;

  public Long getEntityTypeId() {
    return entityTypeId;
  }

  public void setEntityTypeId(Long entityTypeId) {
    this.entityTypeId = entityTypeId;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public void setAttributeName(String attributeName) {
    this.attributeName = attributeName;
  }

  public String getOperator() {
    return operator;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return "[" + entityTypeId + "/" + entityTypeUuid + "] " + attributeName + " " + operator + " " + value;
  }
}

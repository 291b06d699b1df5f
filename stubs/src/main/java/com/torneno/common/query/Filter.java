/* Stand-in for the server platform (not part of ix): a query filter: a field, an operator and the value as an
 * expression (ix rewrites the expression's references through its private field "valueExpression"). */
package com.torneno.common.query;

import java.io.Serializable;

public class Filter<T> implements Serializable {
  private String field;
  private FilterOperator operator;
  private String valueExpression;

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public FilterOperator getOperator() {
    return operator;
  }

  public void setOperator(FilterOperator operator) {
    this.operator = operator;
  }

  public String getValueExpression() {
    return valueExpression;
  }

  public void setValueExpression(String valueExpression) {
    this.valueExpression = valueExpression;
  }
}

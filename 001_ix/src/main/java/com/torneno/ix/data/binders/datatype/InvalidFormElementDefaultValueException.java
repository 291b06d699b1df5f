/*
 * Unchecked exception carrying the form element name, datatype and unbound value that a value
 * binder rejected. FormElementBinder catches it and turns these three into a validation item for a
 * WARN diagnostic.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.suiteapi.type.Datatype;

@SuppressWarnings("serial")
class InvalidFormElementDefaultValueException extends RuntimeException {

  private final String        formElementName;
  private final Datatype      formElementType;
  private final Object        formElementValue;

  public InvalidFormElementDefaultValueException(String formElementName, Datatype formElementType, Object formElementValue) {
    this.formElementName = formElementName;
    this.formElementType = formElementType;
    this.formElementValue = formElementValue;
  }

  public String getFormElementName() { return formElementName; }
  public Datatype getFormElementType() { return formElementType; }
  public Object getFormElementValue() { return formElementValue; }

  /**
   * The text lists all three fields, so a log line identifies the element, its type and the
   * offending value without the message.
   */
  @Override
  public String toString() {
    return getClass().getName() + ": formElementName=" + this.formElementName + ", formElementType=" + this.formElementType + ", formElementValue="
            + this.formElementValue;
  }

}

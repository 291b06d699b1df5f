/* Stand-in for the server platform (not part of ix): a validation message: its code and the code's arguments. */
package com.torneno.suiteapi.common;

import java.io.Serializable;
import java.util.Locale;

public class ValidationItem implements Serializable {
  private final ValidationCode validationCode;
  private final Object[] args;

  public ValidationItem(ValidationCode validationCode, Object... args) {
    this.validationCode = validationCode;
    this.args = args;
  }

  public ValidationCode getValidationCode() {
    return validationCode;
  }

  public String getMessage(Locale locale) {
    return validationCode.getMessage(locale, args);
  }

  @Override
  public String toString() {
    return getMessage(Locale.US);
  }
}

/* Stand-in for the server platform (not part of ix): the codes of validation messages (warnings). The text of each code
 * is in ValidationCode.properties (resources, same package), a MessageFormat pattern for the code's arguments. */
package com.torneno.suiteapi.common;

import com.torneno.exceptions.AppianErrorCode;
import com.torneno.util.BundleUtils;

import java.util.Locale;

public enum ValidationCode implements AppianErrorCode {
  IX_DEACTIVATED_TYPE_REF,
  IX_GROUP_TYPE_ATTR_DEFAULT_VALUE_INGORED,
  IX_INSPECT_DATA_STORE_SCHEMA_VALIDATION_ITEM,
  IX_MULTIPLE_TYPES_IN_XSD,
  IX_NOT_IN_PACKAGE_DATA_STORE_SCHEMA_VALIDATION_ITEM,
  IX_OBJECT_IMPORT_MALFORMED_PARAMETER,
  IX_OBJECT_IMPORT_UNEXPECTED_PARAMETER,
  IX_PORTLET_PARAMS_CLEARED_NO_HELPER,
  IX_REF_CLEARED_ON_EXPORT_UNSUPPORTED_TYPE,
  IX_REF_INVALID_FORM_ELEMENT_VALUE,
  IX_TYPE_XSD_NOT_AVAILABLE;

  String getMessage(Locale locale, Object... args) {
    return BundleUtils.getText(ValidationCode.class, locale, name(), args);
  }
}

/* Stand-in for the server platform (not part of ix): typed-value factories. */
package com.torneno.type.util;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.Collection;
import java.util.List;

public final class TypedValues {
  private TypedValues() {
  }

  public static TypedValue tvString(String value) {
    return new TypedValue(AppianTypeLong.STRING, value);
  }

  public static TypedValue tvStringList(Collection<String> values) {
    return new TypedValue(AppianTypeLong.LIST_OF_STRING, values.toArray(new String[0]));
  }

  public static TypedValue tvIntegerList(Long[] values) {
    return new TypedValue(AppianTypeLong.LIST_OF_INTEGER, values);
  }

  /** The items of a list of variant; a single non-list value gives one item. */
  public static TypedValue[] asListOfVariantValue(TypeService ts, TypedValue listOfVariant) {
    if (listOfVariant == null || listOfVariant.getValue() == null) {
      return new TypedValue[0];
    }
    if (!AppianTypeLong.LIST_OF_VARIANT.equals(listOfVariant.getInstanceType())) {
      return new TypedValue[] {listOfVariant};
    }
    Object[] items = (Object[]) listOfVariant.getValue();
    TypedValue[] result = new TypedValue[items.length];
    for (int i = 0; i < items.length; i++) {
      result[i] = (TypedValue) items[i];
    }
    return result;
  }

  public static TypedValue asTypedValueList(List<TypedValue> values, TypeService ts, boolean keepNulls) {
    if (values == null) {
      return null;
    }
    return new TypedValue(AppianTypeLong.LIST_OF_VARIANT, values.stream().filter(v -> keepNulls || v != null)
      .toArray(TypedValue[]::new));
  }
}

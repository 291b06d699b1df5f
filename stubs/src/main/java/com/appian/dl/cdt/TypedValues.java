/* Stand-in for the server platform (not part of ix): TypedValue factories. */
package com.appian.dl.cdt;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.Collection;

public final class TypedValues {
  private TypedValues() {
  }

  public static TypedValue tvString(String s) {
    return new TypedValue(AppianTypeLong.STRING, s);
  }

  public static TypedValue tvStringList(Collection<String> strings) {
    return new TypedValue(AppianTypeLong.LIST_OF_STRING, strings.toArray(new String[0]));
  }

  public static TypedValue tvIntegerList(Long[] integers) {
    return new TypedValue(AppianTypeLong.LIST_OF_INTEGER, integers.clone());
  }
}

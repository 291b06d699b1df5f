/* Stand-in for the server platform (not part of ix): datatype and typed-value helpers. */
package com.torneno.type.util;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Map;

public final class Datatypes {
  private Datatypes() {
  }

  /** An XSD list type: a list type whose name is not "<scalar>?list" (its items are "<list>?scalar"). */
  public static boolean isXsdList(Datatype dt) {
    return dt.isListType() && !dt.getName().endsWith("?list");
  }

  /** The entries of a dictionary value. */
  @SuppressWarnings("unchecked")
  public static Map<TypedValue, TypedValue> getDictionaryValue(TypedValue dictionary) {
    return (Map<TypedValue, TypedValue>) dictionary.getValue();
  }
}

/* Stand-in for the server platform (not part of ix): loads the objects that typed values name (type, id). */
package com.torneno.applications.adapter;

import com.torneno.suiteapi.type.TypedValue;

import java.util.Map;
import java.util.Set;

public interface ApplicationObjectLoader {
  /** The objects of the values that exist; values of unknown objects or unsupported types are left out. */
  Map<TypedValue, ApplicationAssociatedObject> getApplicationAssociatedObjectsAsMap(Set<TypedValue> values);
}

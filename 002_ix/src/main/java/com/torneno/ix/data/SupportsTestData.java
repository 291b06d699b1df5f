package com.torneno.ix.data;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

/**
 * Implemented by hauls that carry test cases as {@link TypedValue}s.
 */
interface SupportsTestData {

  static final TypeService TYPE_SERVICE = ApplicationContextHolder.getBean(TypeService.class);

  List<TypedValue> accessTestCases();

  void putTestCases(List<TypedValue> cases);
}

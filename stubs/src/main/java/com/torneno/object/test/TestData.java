/* Stand-in for the server platform (not part of ix): the test cases saved with a design object (one value per test case). */
package com.torneno.object.test;

import com.torneno.suiteapi.type.TypedValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TestData implements Serializable {
  private final ArrayList<TypedValue> testCaseValues;

  public TestData(List<TypedValue> testCaseValues) {
    this.testCaseValues = new ArrayList<>(testCaseValues);
  }

  public List<TypedValue> getTestCaseValues() {
    return testCaseValues;
  }
}

/* Stand-in for the server platform (not part of ix): hands out the converter of a rule content object. */
package com.torneno.rules.util;

import com.torneno.suiteapi.rules.Rule;

public final class RuleToCoreConverterFactory {
  private RuleToCoreConverterFactory() {
  }

  public static RuleToCoreConverter getRuleToCoreConverter(Rule rule) {
    return new RuleToCoreConverter(rule);
  }
}

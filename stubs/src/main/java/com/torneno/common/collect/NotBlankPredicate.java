/* Stand-in for the server platform (not part of ix): true for strings that are not null, empty or whitespace. */
package com.torneno.common.collect;

import com.google.common.base.Predicate;

import org.apache.commons.lang3.StringUtils;

public enum NotBlankPredicate implements Predicate<String> {
  INSTANCE;

  @Override
  public boolean apply(String s) {
    return StringUtils.isNotBlank(s);
  }
}

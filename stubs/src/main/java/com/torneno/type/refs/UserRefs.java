/* Stand-in for the server platform (not part of ix): functions between usernames and user references. */
package com.torneno.type.refs;

import com.google.common.base.Function;

public final class UserRefs {
  public static final Function<UserRef, String> selectUsername = UserRef::getId;
  public static final Function<String, UserRef> fromUsername = UserRef::new;

  private UserRefs() {
  }
}

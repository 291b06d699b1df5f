/* Stand-in for the server platform (not part of ix): the users of the server, by username. It holds the
 * administrator and the usernames of the system property ix.host.users. */
package com.torneno.suiteapi.personalization;

import com.torneno.security.SecurityConstants;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class UserDirectory {
  private final Set<String> usernames = Collections.synchronizedSet(new LinkedHashSet<>());

  public UserDirectory(String... usernames) {
    this.usernames.add(SecurityConstants.ADMIN_USERNAME);
    Collections.addAll(this.usernames, usernames);
  }

  public boolean exists(String username) {
    return username != null && usernames.contains(username);
  }
}

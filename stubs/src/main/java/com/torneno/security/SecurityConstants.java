/* Stand-in for the server platform (not part of ix): security names. */
package com.torneno.security;

public final class SecurityConstants {
  public static final String ADMIN_USERNAME = "Administrator";

  private SecurityConstants() {
  }
}

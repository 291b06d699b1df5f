/* Stand-in for the server platform (not part of ix): the current user of a thread, kept in Spring Security's
 * thread-local security context (see ServiceContextProviderImpl, which reads it). */
package com.torneno.security.auth;

import com.torneno.security.SecurityConstants;

import java.util.Collections;
import java.util.function.Supplier;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public final class SpringSecurityContextHelper {
  private SpringSecurityContextHelper() {
  }

  public static SecurityContext getSpringSecurityContext() {
    return SecurityContextHolder.getContext();
  }

  public static void setSpringSecurityContext(SecurityContext context) {
    SecurityContextHolder.setContext(context);
  }

  /** Makes the named user the current user of the thread. */
  public static void setSpringSecurityContextLazy(String username) {
    SecurityContext context = SecurityContextHolder.createEmptyContext();
    context.setAuthentication(new UsernamePasswordAuthenticationToken(username, null, Collections.emptyList()));
    SecurityContextHolder.setContext(context);
  }

  public static void setAdminSpringSecurityContextLazy() {
    setSpringSecurityContextLazy(SecurityConstants.ADMIN_USERNAME);
  }

  public static void runAsAdmin(Runnable action) {
    runAsAdmin(() -> {
      action.run();
      return null;
    });
  }

  /** Runs the action as the administrator and gives back the thread's previous user afterwards. */
  public static <T> T runAsAdmin(Supplier<T> action) {
    SecurityContext previous = getSpringSecurityContext();
    try {
      setAdminSpringSecurityContextLazy();
      return action.get();
    } finally {
      setSpringSecurityContext(previous);
    }
  }
}

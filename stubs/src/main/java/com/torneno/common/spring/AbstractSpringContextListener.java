/* Stand-in for the server platform (not part of ix): a Spring listener that starts its work when the host's context is
 * refreshed and stops it when the context closes. */
package com.torneno.common.spring;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

public abstract class AbstractSpringContextListener implements ApplicationListener<ApplicationContextEvent> {
  @Override
  public void onApplicationEvent(ApplicationContextEvent event) {
    if (event instanceof ContextRefreshedEvent) {
      onStart(true);
    } else if (event instanceof ContextClosedEvent) {
      onStop();
    }
  }

  /** @param inAppServer whether the context runs in the application server (the stand-in host counts as one) */
  protected abstract void onStart(boolean inAppServer);

  protected abstract void onStop();
}

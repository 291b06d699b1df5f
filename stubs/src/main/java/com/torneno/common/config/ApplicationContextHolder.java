/* Stand-in for the server platform (not part of ix): the static door to the host's Spring context. The host config declares it as an early
 * bean (a bean-factory post-processor), so the context is known before the first ordinary bean is made. */
package com.torneno.common.config;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationContextHolder implements ApplicationContextAware, BeanFactoryPostProcessor {
  private static ApplicationContext applicationContext;

  @Override
  public void setApplicationContext(ApplicationContext context) {
    applicationContext = context;
  }

  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
  }

  public static ApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public static <T> T getBean(Class<T> type) {
    return applicationContext.getBean(type);
  }

  public static <T> T getBean(String name, Class<T> type) {
    return applicationContext.getBean(name, type);
  }
}

/* Stand-in for the server platform (not part of ix): the static door to the host's Spring context. The host config declares it as an early
 * bean (a bean-factory post-processor), so the context is known before the first ordinary bean is made.
 * A service asked for by its interface or its name is handed out as a thin client of the current host (with all the
 * interfaces of the service), as the platform's service clients are: each call goes to that service of the host running then, so a client kept in a static field keeps
 * working when a new host starts in the same JVM (as tests do). */
package com.torneno.common.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

import org.apache.commons.lang3.ClassUtils;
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
    return type.isInterface() ? type.cast(client(applicationContext.getBean(type), () -> applicationContext.getBean(type)))
        : applicationContext.getBean(type);
  }

  /** A client of the bean of that name in the current host. */
  public static Object getClient(String name) {
    return client(applicationContext.getBean(name), () -> applicationContext.getBean(name));
  }

  private static Object client(Object bean, Supplier<Object> service) {
    Class<?>[] interfaces = ClassUtils.getAllInterfaces(bean.getClass()).toArray(new Class<?>[0]);
    return Proxy.newProxyInstance(ApplicationContextHolder.class.getClassLoader(), interfaces, (proxy, method, args) -> {
      try {
        return method.invoke(service.get(), args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    });
  }

  public static <T> T getBean(String name, Class<T> type) {
    return applicationContext.getBean(name, type);
  }
}

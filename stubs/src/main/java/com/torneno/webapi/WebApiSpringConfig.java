/* Stand-in for the server platform (not part of ix): the web API Spring configuration that ix's spring/IxSpringConfig imports. */
package com.torneno.webapi;

import com.torneno.services.spring.ServiceContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WebApiSpringConfig {
  @Bean
  public WebApiServiceImpl webApiService(ServiceContextProvider scp) {
    return new WebApiServiceImpl(scp);
  }
}

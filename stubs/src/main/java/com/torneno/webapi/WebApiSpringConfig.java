/* Stand-in for the server platform (not part of ix): the web API Spring configuration that ix's spring/IxSpringConfig imports. */
package com.torneno.webapi;

import org.springframework.context.annotation.Configuration;

@Configuration
public class WebApiSpringConfig {
}

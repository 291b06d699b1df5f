/* Stand-in for the server platform (not part of ix): a platform Spring configuration that spring/IxSpringConfig imports;
 * it supplies platform beans (filled in by the lead). */
package com.torneno.common.config;

import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianPersistenceSpringConfig {
}

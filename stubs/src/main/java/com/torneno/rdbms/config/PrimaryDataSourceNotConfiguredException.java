/* Stand-in for the server platform (not part of ix): thrown when the primary data source is asked for while none is configured. */
package com.torneno.rdbms.config;

public class PrimaryDataSourceNotConfiguredException extends RuntimeException {
  public PrimaryDataSourceNotConfiguredException() {
    super("The primary data source is not configured");
  }
}

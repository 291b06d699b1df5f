/* Stand-in for the server platform (not part of ix): the deployment settings (System properties conf.deployment.*). */
package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

public class DeploymentConfiguration extends AbstractConfiguration {
  public DeploymentConfiguration() {
    super("conf.deployment");
  }

  /** Whether the test values of rules and web APIs are imported with them. */
  public boolean isImportTestValuesEnabled() {
    return getBoolean("IMPORT_TEST_VALUES", true);
  }

  /** Whether importing a data store updates its database schema. */
  public boolean isAutoUpdateSchemasEnabled() {
    return getBoolean("AUTO_UPDATE_SCHEMAS", false);
  }
}

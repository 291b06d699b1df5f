/* Stand-in for the server platform (not part of ix): the server's own settings, here its version
 * (System property conf.suite.APPIAN_VERSION). */
package com.torneno.suite;

import com.torneno.common.AppianVersion;
import com.torneno.common.config.AbstractConfiguration;

public class SuiteConfiguration extends AbstractConfiguration {
  public SuiteConfiguration() {
    super("conf.suite");
  }

  public String getAppianVersion() {
    return getString("APPIAN_VERSION", "17.4.0.0");
  }

  public AppianVersion getAppianVersionMetadata() {
    return AppianVersion.parseVersion(getAppianVersion());
  }
}

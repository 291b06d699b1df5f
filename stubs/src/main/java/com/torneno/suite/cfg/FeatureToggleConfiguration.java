/* Stand-in for the server platform (not part of ix): the feature toggles (System properties conf.features.*). */
package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

public class FeatureToggleConfiguration extends AbstractConfiguration {
  public FeatureToggleConfiguration() {
    super("conf.features");
  }

  public boolean isSearchServerEnabled() {
    return getBoolean("SEARCH_SERVER", true);
  }

  public boolean disableImpactAnalysisRealTimeIndexingDuringIxImport() {
    return getBoolean("DISABLE_IA_REAL_TIME_INDEXING_DURING_IX_IMPORT", false);
  }
}

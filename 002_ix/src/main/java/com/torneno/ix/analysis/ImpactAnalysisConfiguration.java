/*
 * Reads impact analysis settings from the "conf.ia" configuration. Both replication flags require
 * the search server feature toggle. Background replication also needs a positive replication
 * interval, and synchronous replication needs the SYNCHRONOUS_REPLICATION property not set to
 * false. The three integer limits return their defaults when the property is absent or when
 * reading it throws, logging the failure as an error.
 */
package com.torneno.ix.analysis;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.common.persistence.search.SearchServerConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import org.apache.log4j.Logger;

public class ImpactAnalysisConfiguration extends AbstractConfiguration {
  private static final Logger LOG = Logger.getLogger(ImpactAnalysisConfiguration.class);

  private static final String SYNCHRONOUS_REPLICATION = "SYNCHRONOUS_REPLICATION";

  private static final String PROP_DIRECT_PRECEDENTS_LIMIT = "internal.DIRECT_PRECEDENTS_LIMIT";
  private static final String PROP_COLLAB_CONTENT_DESIGNER_ONLY_THRESHOLD
      = "internal.COLLAB_CONTENT_DESIGNER_ONLY_THRESHOLD";
  private static final String PROP_GROUPS_DESIGNER_ONLY_THRESHOLD
      = "internal.GROUPS_DESIGNER_ONLY_THRESHOLD";

  private static final int DEFAULT_DIRECT_PRECEDENTS_LIMIT = 10000;
  private static final int DEFAULT_COLLAB_CONTENT_DESIGNER_ONLY_THRESHOLD = 100000;
  private static final int DEFAULT_GROUPS_DESIGNER_ONLY_THRESHOLD = 100000;

  /**
   * Fetched from ConfigurationFactory on each call, so a change to the feature toggle is seen on
   * the next check.
   */
  private boolean isSearchServerEnabled() {
    FeatureToggleConfiguration ftc =
        (FeatureToggleConfiguration) ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);

    return ftc.isSearchServerEnabled();
  }

  public boolean isBackgroundReplicationEnabled() {
    SearchServerConfiguration c =
        (SearchServerConfiguration) ConfigurationFactory.getConfiguration(SearchServerConfiguration.class);

    // With the search server on, a replication interval of 0 or less still turns background
    // replication off, e.g. an interval of 0 ms returns false.
    return isSearchServerEnabled() && c.getReplicationIntervalMs() > 0;
  }

  /*
   * When the search server is enabled, synchronous replication is on unless explicitly toggled off.
   */
  public boolean isSynchronousReplicationEnabled() {
    // The && short-circuits, so the property is not read at all while the search server toggle is
    // off.
    return isSearchServerEnabled() && getBoolean(SYNCHRONOUS_REPLICATION, true);
  }

  public ImpactAnalysisConfiguration() {
    super("conf.ia", true);
  }

  /**
   * Any exception from getInt is logged and replaced by the default of 10000, so callers always
   * receive a number.
   */
  public int getDirectPrecedentsLimit() {
    try {
      return getInt(PROP_DIRECT_PRECEDENTS_LIMIT, DEFAULT_DIRECT_PRECEDENTS_LIMIT);
    } catch (Exception e) {
      LOG.error("Error retrieving property: " + PROP_DIRECT_PRECEDENTS_LIMIT, e);
      return DEFAULT_DIRECT_PRECEDENTS_LIMIT;
    }
  }

  /**
   * Same fallback pattern as getDirectPrecedentsLimit, with a default of 100000.
   */
  public int getCollabContentDesignerOnlyThreshold() {
    try {
      return getInt(PROP_COLLAB_CONTENT_DESIGNER_ONLY_THRESHOLD, DEFAULT_COLLAB_CONTENT_DESIGNER_ONLY_THRESHOLD);
    } catch (Exception e) {
      LOG.error("Error retrieving property: " + PROP_COLLAB_CONTENT_DESIGNER_ONLY_THRESHOLD, e);
      return DEFAULT_COLLAB_CONTENT_DESIGNER_ONLY_THRESHOLD;
    }
  }

  /**
   * Same fallback pattern as getDirectPrecedentsLimit, with a default of 100000.
   */
  public int getGroupsDesignerOnlyThreshold() {
    try {
      return getInt(PROP_GROUPS_DESIGNER_ONLY_THRESHOLD, DEFAULT_GROUPS_DESIGNER_ONLY_THRESHOLD);
    } catch (Exception e) {
      LOG.error("Error retrieving property: " + PROP_GROUPS_DESIGNER_ONLY_THRESHOLD, e);
      return DEFAULT_GROUPS_DESIGNER_ONLY_THRESHOLD;
    }
  }
}

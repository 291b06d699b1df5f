/*
 * Keeps one indexing strategy for collaboration content and one for groups as integer properties
 * under "conf.ia". The value -1 marks an unset strategy. A getter that sees -1 writes INDEX_ALL
 * back and returns it, so the first read stores a value; any other number is mapped through
 * IndexingStrategy.valueOf. The static clear methods remove a property from the instance that
 * ConfigurationFactory returns, so the next getter call sees -1 again and stores INDEX_ALL anew.
 */
package com.torneno.ix.analysis;

import com.torneno.common.config.AbstractRdbmsConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import org.apache.log4j.Logger;

public class ImpactAnalysisRdbmsConfiguration extends AbstractRdbmsConfiguration {

  private static final Logger LOG = Logger.getLogger(ImpactAnalysisRdbmsConfiguration.class);

  private static final String PROP_COLLAB_CONTENT_INDEXING_STRATEGY_VALUE = "internal.COLLAB_CONTENT_INDEXING_STRATEGY_VALUE";

  private static final String PROP_GROUPS_INDEXING_STRATEGY_VALUE = "internal.GROUPS_INDEXING_STRATEGY_VALUE";

  /**
   * Doubles as the getInt default and as the unset marker, so an absent property and a stored -1
   * are treated alike.
   */
  private static final int DEFAULT_COLLAB_CONTENT_INDEXING_STRATEGY_VALUE = -1;

  private static final int DEFAULT_GROUPS_INDEXING_STRATEGY_VALUE = -1;

  public ImpactAnalysisRdbmsConfiguration() {
    super("conf.ia", true);
  }

  public IndexingStrategy getCollabContentIndexingStrategy() {
    try {
      int strategyValue = getInt(PROP_COLLAB_CONTENT_INDEXING_STRATEGY_VALUE, DEFAULT_COLLAB_CONTENT_INDEXING_STRATEGY_VALUE);
      // Example: with no property stored, getInt returns -1, so INDEX_ALL's strategy value is
      // written and INDEX_ALL returned.
      if (strategyValue == DEFAULT_COLLAB_CONTENT_INDEXING_STRATEGY_VALUE) {
        setCollabContentIndexingStrategy(IndexingStrategy.INDEX_ALL);
        return IndexingStrategy.INDEX_ALL;
      }

      return IndexingStrategy.valueOf(strategyValue);
    } catch (Exception e) {
      LOG.error("Error retrieving property: " + PROP_COLLAB_CONTENT_INDEXING_STRATEGY_VALUE, e);
      return IndexingStrategy.INDEX_ALL;
    }
  }

  public void setCollabContentIndexingStrategy(IndexingStrategy strategy) {
    setProperty(PROP_COLLAB_CONTENT_INDEXING_STRATEGY_VALUE, strategy.getStrategyValue());
  }

  public IndexingStrategy getGroupsIndexingStrategy() {
    try {
      int strategyValue = getInt(PROP_GROUPS_INDEXING_STRATEGY_VALUE, DEFAULT_GROUPS_INDEXING_STRATEGY_VALUE);
      // Same unset handling as the collaboration content strategy, applied to the groups property.
      if (strategyValue == DEFAULT_GROUPS_INDEXING_STRATEGY_VALUE) {
        setGroupsIndexingStrategy(IndexingStrategy.INDEX_ALL);
        return IndexingStrategy.INDEX_ALL;
      }

      return IndexingStrategy.valueOf(strategyValue);
    } catch (Exception e) {
      LOG.error("Error retrieving property: " + PROP_GROUPS_INDEXING_STRATEGY_VALUE, e);
      return IndexingStrategy.INDEX_ALL;
    }
  }

  public void setGroupsIndexingStrategy(IndexingStrategy indexingStrategy) {
    setProperty(PROP_GROUPS_INDEXING_STRATEGY_VALUE, indexingStrategy.getStrategyValue());
  }

  /**
   * Acts on the instance from ConfigurationFactory rather than on any particular object, hence
   * static; after it, the next getCollabContentIndexingStrategy call stores INDEX_ALL again.
   */
  static void clearCollabContentIndexingStrategyValue() {
    ImpactAnalysisRdbmsConfiguration conf = (ImpactAnalysisRdbmsConfiguration) ConfigurationFactory.getConfiguration(ImpactAnalysisRdbmsConfiguration.class);
    conf.clearProperty(PROP_COLLAB_CONTENT_INDEXING_STRATEGY_VALUE);
  }

  static void clearGroupsIndexingStrategyValue() {
    ImpactAnalysisRdbmsConfiguration conf = (ImpactAnalysisRdbmsConfiguration) ConfigurationFactory.getConfiguration(ImpactAnalysisRdbmsConfiguration.class);
    conf.clearProperty(PROP_GROUPS_INDEXING_STRATEGY_VALUE);
  }
}

/*
 * Supplies the collaboration-content settings to IndexingStrategyHandler: the indexing strategy is
 * read and written through the RDBMS-backed impact analysis configuration, and the designer-only
 * threshold comes from the impact analysis configuration. A single shared INSTANCE is exposed, and
 * its constructor is private.
 */
package com.torneno.ix.analysis;

import com.torneno.suite.cfg.ConfigurationFactory;

public final class CollabIndexingStrategyHandler extends IndexingStrategyHandler {
    
    public static final CollabIndexingStrategyHandler INSTANCE = new CollabIndexingStrategyHandler();
    
    private CollabIndexingStrategyHandler(){}
    
  @Override
  IndexingStrategy getIndexingStrategyFromRdbms() {
    // The configuration object is fetched again on every call instead of being held in a field.
    return ConfigurationFactory.getConfiguration(ImpactAnalysisRdbmsConfiguration.class).getCollabContentIndexingStrategy();
  }

  @Override
  void setIndexingStrategyInRdbms(final IndexingStrategy indexingStrategy) {
    ConfigurationFactory.getConfiguration(ImpactAnalysisRdbmsConfiguration.class).setCollabContentIndexingStrategy(indexingStrategy);
  }

  @Override
  int getDesignerOnlyThreshold() {
    return ConfigurationFactory.getConfiguration(ImpactAnalysisConfiguration.class).getCollabContentDesignerOnlyThreshold();
  }

}

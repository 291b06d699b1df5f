/*
 * Singleton that ties generic indexing-strategy handling to groups. It reads and writes the groups
 * indexing strategy through ImpactAnalysisRdbmsConfiguration and takes the designer-only threshold
 * from ImpactAnalysisConfiguration. GroupLoader.getAll consults INSTANCE to decide whether
 * non-designer groups are loaded.
 */
package com.torneno.ix.analysis;

import com.torneno.suite.cfg.ConfigurationFactory;

public final class GroupsIndexingStrategyHandler extends IndexingStrategyHandler {

  public static final GroupsIndexingStrategyHandler INSTANCE = new GroupsIndexingStrategyHandler();

  private GroupsIndexingStrategyHandler() {}

  @Override
  IndexingStrategy getIndexingStrategyFromRdbms() {
    return ConfigurationFactory.getConfiguration(ImpactAnalysisRdbmsConfiguration.class)
    .getGroupsIndexingStrategy();
  }

  @Override
  void setIndexingStrategyInRdbms(IndexingStrategy indexingStrategy) {
    ConfigurationFactory.getConfiguration(ImpactAnalysisRdbmsConfiguration.class).setGroupsIndexingStrategy(
        indexingStrategy);
  }

  @Override
  int getDesignerOnlyThreshold() {
    return ConfigurationFactory.getConfiguration(ImpactAnalysisConfiguration.class).getGroupsDesignerOnlyThreshold();
  }
}

package com.torneno.ix.analysis;

/**
 * Determines whether objects other than designer objects are indexed, caching the strategy
 * stored in the RDBMS.
 */
public abstract class IndexingStrategyHandler {
  private IndexingStrategy cachedIndexingStrategy;

  /**
   * Indexes all objects until the strategy is refreshed.
   */
  public IndexingStrategyHandler() {
    cachedIndexingStrategy = IndexingStrategy.INDEX_ALL;
  }

  public IndexingStrategy getCachedIndexingStrategy() {
    return cachedIndexingStrategy;
  }

  void setCachedIndexingStrategy(IndexingStrategy indexingStrategy) {
    this.cachedIndexingStrategy = indexingStrategy;
  }

  /**
   * While all objects are indexed, reloads the strategy from the RDBMS; if it is still INDEX_ALL and the
   * object count exceeds the designer-only threshold, switches to INDEX_DESIGNER_ONLY and records that
   * choice in the RDBMS.
   */
  void refreshIndexingStrategyCache(CountSupplier supplier) {
    if (this.getCachedIndexingStrategy() == IndexingStrategy.INDEX_ALL) {
      IndexingStrategy rdbmsIndexingStrategy = getIndexingStrategyFromRdbms();
      setCachedIndexingStrategy(rdbmsIndexingStrategy);

      if (rdbmsIndexingStrategy == IndexingStrategy.INDEX_ALL && !objectCountEqualOrUnderThreshold(supplier)) {
        setIndexingStrategyInRdbms(IndexingStrategy.INDEX_DESIGNER_ONLY);
        this.setCachedIndexingStrategy(IndexingStrategy.INDEX_DESIGNER_ONLY);
      }
    }
  }

  abstract IndexingStrategy getIndexingStrategyFromRdbms();
  abstract void setIndexingStrategyInRdbms(IndexingStrategy indexingStrategy);

  private boolean objectCountEqualOrUnderThreshold(CountSupplier supplier) {
    return supplier.get().intValue() <= this.getDesignerOnlyThreshold();
  }

  abstract int getDesignerOnlyThreshold();

  /**
   * Since we know that for non-designer objects we may not index anything, this
   * function abstracts this knowledge.
   * @return true, when the cached indexing strategy is such that we may not index certain objects
   */
  public static boolean objectsNotInApplicationMayNotBeIndexed() {
    //We assume here that there are only two cached values for IndexingStrategy.
    return CollabIndexingStrategyHandler.INSTANCE.getCachedIndexingStrategy() == IndexingStrategy.INDEX_DESIGNER_ONLY
        || GroupsIndexingStrategyHandler.INSTANCE.getCachedIndexingStrategy() == IndexingStrategy.INDEX_DESIGNER_ONLY;
  }

  /**
   * Whether objects that are not designer objects should be indexed, depending on the cached strategy.
   *
   * @return true if we should index the object
   */
  public boolean shouldIndexNonDesignerObjects() {
    return cachedIndexingStrategy == IndexingStrategy.INDEX_ALL;
  }
}

package com.torneno.ix.analysis;

/**
 * Strategy for which objects Impact Analysis indexes.
 */
public enum IndexingStrategy {
  /**
   * Will always attempt to index all objects.
   */
  INDEX_ALL(0),
  /**
   * Will index only designer objects, and will not index anything else.
   */
  INDEX_DESIGNER_ONLY(1);

  private final int strategyValue;

  IndexingStrategy(int strategyValue) {
    this.strategyValue = strategyValue;
  }

  public int getStrategyValue() {
    return strategyValue;
  }

  public static IndexingStrategy valueOf(int num) {
    switch(num) {
      case 0:
        return INDEX_ALL;
      case 1:
        return INDEX_DESIGNER_ONLY;
      default:
        throw new IllegalArgumentException();
    }
  }
}

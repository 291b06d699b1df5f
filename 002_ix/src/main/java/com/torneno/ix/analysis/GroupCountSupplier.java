/*
 * Supplies the number of tracked groups, taken from the available-items total of a page request
 * with no bookmark and a size of zero.
 */
package com.torneno.ix.analysis;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

public final class GroupCountSupplier extends CountSupplier {

  private static GroupCountSupplier groupCountSupplier = null;
  private ExtendedGroupService egs;

  private GroupCountSupplier(ExtendedGroupService egs) {
    this.egs = Preconditions.checkNotNull(egs);
  }

  /**
   * The first call creates and stores the instance; later calls return it and ignore their egs
   * argument.
   */
  public static GroupCountSupplier getInstance(ExtendedGroupService egs) {
    if(groupCountSupplier != null) {
      return groupCountSupplier;
    } else {
      groupCountSupplier = new GroupCountSupplier(egs);
      return groupCountSupplier;
    }
  }

  @Override
  public Integer get() {
    try {
      ResultPageWithBookmark rp = egs.getTrackedGroups(null, 0);
      return (int)rp.getAvailableItems();
    } catch(Exception e) {
    // Any exception is rethrown through Throwables.propagate, which wraps checked exceptions in
    // unchecked ones.
    throw Throwables.propagate(e); }
  }
}

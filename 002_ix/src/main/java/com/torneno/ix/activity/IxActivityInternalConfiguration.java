package com.torneno.ix.activity;

import com.torneno.common.config.AbstractConfiguration;
import com.atlassian.core.util.DateUtils;

import java.util.concurrent.TimeUnit;

/**
 * Provides configuration properties for internal use only.
 */
public class IxActivityInternalConfiguration extends AbstractConfiguration {

  public IxActivityInternalConfiguration() {
    super("conf.ix.activity.internal");
  }

  /**
   * The maximum history of {@link com.torneno.type.cdt.IxActivityInfo} records to save.
   *
   * @return the maximum history of IxActivityInfo records to save.
   */
  public long getMaximumHistoryMs() {
    return getDuration("MAXIMUM_HISTORY", DateUtils.Duration.DAY, TimeUnit.DAYS.toMillis(30));
  }

}

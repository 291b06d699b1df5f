/*
 * Periodic task that runs impact-analysis replication. Each run is skipped when background
 * replication is disabled in configuration. Otherwise it runs under the admin security context if
 * the thread has no authentication, refreshes the collaboration and group indexing-strategy
 * caches, replicates, and sends per-source statistics to a performance log when that log is at
 * INFO. Later runs are scheduled through reinstantiate, using the delay taken from the
 * search-server configuration.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.ReplicationResult;
import com.appian.dl.replicator.stats.ReplicationStats;
import com.torneno.ag.ExtendedGroupService;
import com.torneno.common.ReschedulingTimerTask;
import com.torneno.common.monitoring.SearchServerReplicationData;
import com.torneno.common.persistence.search.SearchServerConfiguration;
import com.torneno.content.ExtendedContentService;
import com.torneno.security.SecurityConstants;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.Timer;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;

public class IaReplicatorTimerTask extends ReschedulingTimerTask {
  private static final Logger LOG = Logger.getLogger(IaReplicatorTimerTask.class);
  private static final Logger XRAY_LOG = Logger.getLogger("com.appian.perflogs.search-server-replication-summary");

  private final IaReplicator replicator;
  private final ExtendedContentService ecs;
  private final ExtendedGroupService egs;

  public IaReplicatorTimerTask(Timer timer, IaReplicator replicator, ExtendedContentService ecs, ExtendedGroupService egs) {
    super(timer);
    this.replicator = Preconditions.checkNotNull(replicator, "replicator");
    this.ecs = Preconditions.checkNotNull(ecs, "ecs");
    this.egs = Preconditions.checkNotNull(egs, "egs");
  }

  /**
   * Copy constructor used by reinstantiate, so each rescheduled run shares the same replicator and
   * services.
   */
  private IaReplicatorTimerTask(IaReplicatorTimerTask rhs) {
    super(rhs);
    this.replicator = rhs.replicator;
    this.ecs = rhs.ecs;
    this.egs = rhs.egs;
  }

  @Override
  public void run() {
    // The current context is captured so that the finally block restores it even if replication
    // throws. The admin context is set only when there is no authentication.
    final SecurityContext originalSecCtx = SpringSecurityContextHelper.getSpringSecurityContext();
    try {
      if(originalSecCtx.getAuthentication() == null) {
        SpringSecurityContextHelper.setSpringSecurityContextLazy(SecurityConstants.ADMIN_USERNAME);
      }
      super.run();
    } finally {
      SpringSecurityContextHelper.setSpringSecurityContext(originalSecCtx);
    }
  }

  @Override
  protected Logger getLogger() {
    return LOG;
  }

  @Override
  protected String getTimerTaskName() {
    return "IA replication";
  }

  @Override
  protected boolean skipExecution() {
    // Read on every run, so changing the setting takes effect at the next run.
    ImpactAnalysisConfiguration c = (ImpactAnalysisConfiguration) ConfigurationFactory.getConfiguration(ImpactAnalysisConfiguration.class);
    return !c.isBackgroundReplicationEnabled();
  }

  @Override
  protected long getNextExecutionDelayMs() {
    SearchServerConfiguration c = (SearchServerConfiguration) ConfigurationFactory.getConfiguration(SearchServerConfiguration.class);
    long delayMs = c.getReplicationIntervalMs();
    // A zero or negative interval falls back to the default file refresh time. For example, an
    // interval of 0 uses getDefaultFileRefreshMs().
    if(delayMs <= 0) {
      delayMs = c.getDefaultFileRefreshMs();
    }
    return delayMs;
  }

  @Override
  protected long getLogExecutionTimeAtInfoThresholdMs() {
    // Execution-time threshold of 1000 ms that this task gives the base class for logging at INFO.
    return 1000L;
  }

  @SuppressWarnings("rawtypes")
  @Override
  protected void execute() throws Exception {
    // Both caches are refreshed on every run before replicating, from the current content and
    // group counts.
    CollabIndexingStrategyHandler.INSTANCE.refreshIndexingStrategyCache(CollabContentCountSupplier.getInstance(this.ecs));
    GroupsIndexingStrategyHandler.INSTANCE.refreshIndexingStrategyCache(GroupCountSupplier.getInstance(this.egs));

    ReplicationResult result = replicator.replicate();

    // Log the replication summary if the level for the log is INFO, otherwise no-op
    if(XRAY_LOG.isInfoEnabled()) {
      Iterator iterator = result.getStats().values().iterator();
      while(iterator.hasNext()) {
        ReplicationStats stats = (ReplicationStats) iterator.next();

        // Stats with no action taken are skipped, so only sources where replication did something
        // are logged.
        if(!stats.getActionTaken().isPresent()) continue;

        // One record per logged source, tagged with the result's server id and replication id.
        SearchServerReplicationData d = SearchServerReplicationData.builder(result.getServerId(), result.getId()).stats(stats).build();
        XRAY_LOG.info(d);
      }
    }
  }

  @Override
  protected ReschedulingTimerTask reinstantiate() {
    return new IaReplicatorTimerTask(this);
  }
}

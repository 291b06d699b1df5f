/*
 * At startup, registers the impact-analysis transaction listener with the designer-object
 * changelog service and enables it only when running in the app server, where it also schedules a
 * background replication task on a Timer. The listener is always registered disabled first, so
 * outside the app server it stays registered but inactive and no timer is created. All startup
 * work runs inside SpringSecurityContextHelper.runAsAdmin. On stop, any timer is cancelled and
 * cleared, so a repeated stop does nothing.
 */
package com.torneno.ix.spring;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.common.persistence.search.SearchServerConfiguration;
import com.torneno.common.spring.AbstractSpringContextListener;
import com.torneno.content.ExtendedContentService;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.ix.analysis.IaReplicatorTimerTask;
import com.torneno.ix.analysis.IaTrackedChangesListener;
import com.torneno.ix.changelog.DesignerObjectChangelogService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * On context startup, registers txn listener for impact analysis which is enabled or disabled
 * depending on whether or not we're running in the App Server. It also sets up a replication
 * timer which will do background replication for IA objects if we're running in the app server.
 */
public class IaSpringContextListener extends AbstractSpringContextListener {
  private static final Logger LOG = Logger.getLogger(IaSpringContextListener.class);

  private final IaReplicator replicator;
  private final IaTrackedChangesListener iaTxnListener; 
  private final SearchServerConfiguration ssConfig;
  /**
   * Not final because onStop clears it; it stays null when no replication was scheduled.
   */
  private Timer backgroundReplicationTimer;
  private final ExtendedContentService ecs;
  private final ExtendedGroupService egs;
  private final DesignerObjectChangelogService designerObjectChangelogSvc;

  public IaSpringContextListener(IaReplicator replicator, IaTrackedChangesListener iaTxnListener,
      SearchServerConfiguration ssConfig, ExtendedContentService ecs,
      ExtendedGroupService egs, DesignerObjectChangelogService designerObjectChangelogSvc) {
    this.replicator = Preconditions.checkNotNull(replicator);
    this.iaTxnListener = Preconditions.checkNotNull(iaTxnListener);
    this.ssConfig = Preconditions.checkNotNull(ssConfig);
    this.ecs = Preconditions.checkNotNull(ecs);
    this.egs = Preconditions.checkNotNull(egs);
    this.designerObjectChangelogSvc = Preconditions.checkNotNull(designerObjectChangelogSvc);
  }

  /**
   * Returns null before scheduling, when no delay was configured, or after onStop.
   */
  @VisibleForTesting Timer getBackgroundReplicationTimer() {
    return backgroundReplicationTimer;
  }

  @Override
  protected void onStart(final boolean isRunningInAppServer) {
    SpringSecurityContextHelper.runAsAdmin(new Runnable() {
      @Override
      public void run() {
        // Disabling before registration means the listener never handles changes before the
        // app-server check has decided whether it should.
        iaTxnListener.setDisabled(true);
        designerObjectChangelogSvc.registerSynchronousListener(iaTxnListener);

        if (!isRunningInAppServer) {
          LOG.info("Not running in app server, so not enabling IA txn listener and not scheduling background replication.");
          return;
        }

        LOG.info("Enabling IA listener for K and Appian data source transactions.");
        iaTxnListener.setDisabled(false);

        startReplication();
      }
    });
  }

  @Override
  protected void onStop() {
    // The null check covers starts outside the app server and configurations with no positive
    // delay, where no timer was ever created.
    if (backgroundReplicationTimer != null) {
      LOG.info("Canceling IA replication timer: " + backgroundReplicationTimer);
      // cancel discards any task that has not run yet; clearing the field makes a second onStop a
      // no-op.
      backgroundReplicationTimer.cancel();
      backgroundReplicationTimer = null;
    }
  }
  
  private void startReplication() {
    // A non-positive replication interval falls back to the default file refresh interval. For
    // example, an interval of 0 with a default of 5000 schedules the task after 5000 ms; if both
    // values are 0, no timer is created.
    long delayMs = ssConfig.getReplicationIntervalMs();
    if (delayMs > 0) {
      LOG.info("Scheduling IA replication timer with a " + delayMs + " ms delay.");
      
    } else {
      LOG.debug("IA replication to search server is turned off.");
      delayMs = ssConfig.getDefaultFileRefreshMs();
    }
    
    if (delayMs > 0) {
      // Timer(false) runs on a non-daemon thread, so it can keep the JVM alive until it is
      // cancelled.
      backgroundReplicationTimer = new Timer(false);
      TimerTask task = new IaReplicatorTimerTask(backgroundReplicationTimer, replicator, ecs, egs);
      // schedule(task, delay) runs the task once after the delay; the task is also given the timer
      // itself.
      backgroundReplicationTimer.schedule(task, delayMs);
    }
  }
}

/*
 * Starts and stops search-index replication as the Spring application context refreshes and
 * closes. A refresh outside a web application returns without doing anything. Inside one, running
 * as admin, it registers a replication listener with the primary data source manager and another
 * in the static list returned by ReturnConversionMap.getTrackedChangesListeners(), then schedules
 * an IaReplicatorTimerTask on a timer. A context close cancels that timer, which is the only state
 * the two events share.
 */
package com.torneno.ix.spring;

import com.torneno.common.config.ConfigurationLoader;
import com.torneno.common.persistence.search.SearchServerConfiguration;
import com.torneno.ix.analysis.IaKTrackedChangesListener;
import com.torneno.ix.analysis.IaRdbmsTrackedChangesListener;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.ix.analysis.IaReplicatorTimerTask;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.hb.DataSourceManagerHbImpl;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadataService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

public class IaReplicatorSpringListener implements ApplicationListener<ApplicationContextEvent> {
  private static final Logger LOG = Logger.getLogger(IaReplicatorSpringListener.class);

  private final IaReplicator replicator;
  private final SearchServerConfiguration ssConfig;
  private Timer backgroundReplicationTimer;
  private final RdbmsTxnMetadataService rdbmsTxnMetadataService;

  /**
   * Each argument is checked by Preconditions.checkNotNull, so a null throws NullPointerException
   * here rather than later during startup.
   */
  public IaReplicatorSpringListener(IaReplicator replicator, SearchServerConfiguration ssConfig, RdbmsTxnMetadataService rdbmsTxnMetadataService) {
    this.replicator = Preconditions.checkNotNull(replicator);
    this.ssConfig = Preconditions.checkNotNull(ssConfig);
    this.rdbmsTxnMetadataService = Preconditions.checkNotNull(rdbmsTxnMetadataService);
  }

  /**
   * Returns null before the timer is scheduled, after onStop, or when both configured delays are
   * zero or negative.
   */
  @VisibleForTesting
  Timer getBackgroundReplicationTimer() {
    return backgroundReplicationTimer;
  }

  @Override
  public void onApplicationEvent(ApplicationContextEvent event) {
    // Refresh and close events are handled; any other context event is only logged at debug level.
    if (event instanceof ContextRefreshedEvent) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Received " + getEventClassLogString(event) + ": " + event);
      }
      onStart(isRunningInAppServer());
    } 
    else if (event instanceof ContextClosedEvent) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Received " + getEventClassLogString(event) + ": " + event);
      }
      onStop();
    } 
    else if (LOG.isDebugEnabled()) {
      LOG.debug("Ignoring "+ getEventClassLogString(event) + ": " + event);
    }
  }

  private void onStart(boolean isRunningInAppServer) {
    if (!isRunningInAppServer) {
      LOG.info("Not running in app server, so not registering txn listeners and not scheduling background replication.");
      return;
    }
    // All three registration steps run inside runAsAdmin, and the timer is scheduled only after
    // both listeners are registered.
    SpringSecurityContextHelper.runAsAdmin(new Runnable() {
      @Override
      public void run() {        
        registerIaRdbmsTxnListener();
        registerIaKTxnListener();
        startReplication();
      }
    });
  }

  /**
   * Calling this more than once, or before any start, does nothing because of the null check;
   * clearing the field makes a later call skip the cancel.
   */
  @VisibleForTesting
  void onStop() {
    if (backgroundReplicationTimer != null) {
      LOG.info("Canceling IA replication timer: " + backgroundReplicationTimer);
      backgroundReplicationTimer.cancel();
      backgroundReplicationTimer = null;
    }
  }

  private void registerIaRdbmsTxnListener() {
    LOG.info("Registering IA listener for primary data source transactions.");
    DataConfiguration dc = (DataConfiguration) ConfigurationFactory.getConfiguration(DataConfiguration.class);
    // The cast requires the primary manager to be a DataSourceManagerHbImpl; any other
    // implementation throws ClassCastException.
    DataSourceManagerHbImpl dsm = (DataSourceManagerHbImpl) dc.getPrimaryDataSourceManager();
    dsm.registerTrackedChangesListener(new IaRdbmsTrackedChangesListener(replicator, rdbmsTxnMetadataService));
  }

  private void registerIaKTxnListener() {
    LOG.info("Registering IA listener for K transactions.");
    IaKTrackedChangesListener listener = new IaKTrackedChangesListener(replicator);
    ReturnConversionMap.getTrackedChangesListeners().add(listener);
  }

  private void startReplication() {
    // Uses the replication interval when it is positive; otherwise it falls back to the default
    // file refresh interval. For example, interval 0 and refresh 5000 schedule the task at 5000
    // ms, while both at 0 schedule nothing.
    long delayMs = ssConfig.getReplicationIntervalMs();
    if (delayMs > 0) {
      LOG.info("Scheduling IA replication timer with a " + delayMs + " ms delay.");
    } else {
      LOG.debug("IA replication to search server is turned off.");
      delayMs = ssConfig.getDefaultFileRefreshMs();
    }
    if (delayMs > 0) {
      // A non-daemon timer thread keeps the JVM alive until onStop cancels it.
      backgroundReplicationTimer = new Timer(/* isDaemon= */false);
      // The task is given the timer itself, which is scheduled here only once with the delay.
      TimerTask task = new IaReplicatorTimerTask(backgroundReplicationTimer, replicator);
      backgroundReplicationTimer.schedule(task, delayMs);
    }
  }

  /**
   * Protected so tests can override the class-loader check.
   */
  @VisibleForTesting
  protected boolean isRunningInAppServer() {
    return ConfigurationLoader.getWebAppClassLoader() != null;
  }

  /**
   * Tolerates a null event so the debug messages cannot throw.
   */
  private static String getEventClassLogString(ApplicationContextEvent event) {
    return event == null ? "null" : event.getClass().getSimpleName();
  }
}

/*
 * Replicates designer object changes into the replicator's single sink as they are reported.
 * onChanges first checks an instance-wide flag and then a per-thread flag. It then switches to an
 * admin security context, checks the configuration toggle, and sends each change to upsert or
 * delete by its change type; the caller's context is restored in finally. Upsert loads the object
 * through a source's loader, refreshes the rule cache for rule content, and hands the batch to the
 * first persister for the type, while delete needs only the persister. A change whose type has no
 * loader or persister is skipped with a debug log.
 */
package com.torneno.ix.analysis;

import com.appian.dl.core.base.StackTrace;
import com.appian.dl.replicator.Loader;
import com.appian.dl.replicator.Persister;
import com.appian.dl.replicator.Replicators;
import com.appian.dl.replicator.Sink;
import com.appian.dl.replicator.Source;
import com.appian.dl.replicator.TxnIdAndTypedRef;
import com.appian.dl.replicator.TxnIdAndValue;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.content.ContentData;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.ix.changelog.DesignerObjectChange;
import com.torneno.ix.changelog.DesignerObjectChangeListener;
import com.torneno.rules.util.RuleToCoreConverter;
import com.torneno.rules.util.RuleToCoreConverterFactory;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.rules.Rule;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;

public class IaTrackedChangesListener implements DesignerObjectChangeListener {
  private static final Logger LOG = Logger.getLogger(IaTrackedChangesListener.class);
  /**
   * Per-thread switch whose initialValue makes every thread start enabled; it is consulted only
   * after the instance-wide flag passes.
   */
  private static final ThreadLocal<Boolean> IS_DISABLED = new ThreadLocal<Boolean>() {
    @Override protected Boolean initialValue() {
      return false;
    }
  };
  private final Iterable<Source> sources;
  private final Sink sink;
  /**
   * Volatile so that a setDisabled call on one thread is seen by threads running onChanges.
   */
  private volatile boolean isDisabled;

  /**
   * The flag stays on this thread until enableForCurrentThread is called, so a reused thread keeps
   * ignoring changes until then.
   */
  public static void disableForCurrentThread() {
    IS_DISABLED.set(true);
  }

  public static void enableForCurrentThread() {
    IS_DISABLED.set(false);
  }

  /**
   * Requires at least one source and exactly one sink: getOnlyElement throws when the replicator
   * has zero or several sinks, and checkNotNull rejects a null one.
   */
  public IaTrackedChangesListener(IaReplicator replicator) {
    sources = replicator.getSources();
    if (Iterables.isEmpty(sources)) {
      throw new IllegalArgumentException("Sources cannot be empty");
    }

    this.sink = Preconditions.checkNotNull(Iterables.getOnlyElement(replicator.getSinks()));
    isDisabled = false;
  }

  public boolean isDisabled() {
    return isDisabled;
  }

  public void setDisabled(boolean isDisabled) {
    this.isDisabled = isDisabled;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode())
        + "[disabled=" + isDisabled + ", disabledForCurrentThread=" + IS_DISABLED.get() + "]";
  }

  @Override
  public void onChanges(List<DesignerObjectChange> changes) {
    if (isDisabled) {
      if (LOG.isDebugEnabled()) {
        logToDebugOrTrace(LOG, "Synchronous replication is disabled; ignoring " + changes);
      }
      return;
    }

    if (IS_DISABLED.get()) {
      if (LOG.isDebugEnabled()) {
        logToDebugOrTrace(LOG, "Synchronous replication is disabled for this thread " + getThreadInfo() + "; ignoring " + changes);
      }
      return;
    }

    // Captured before the admin context is installed so that finally can put the caller's context
    // back on every exit, including early returns and exceptions.
    SecurityContext origSpringSecCtx = SpringSecurityContextHelper.getSpringSecurityContext();
    try {

      SpringSecurityContextHelper.setAdminSpringSecurityContextLazy();
      // Read on every call, so a configuration change takes effect without rebuilding the
      // listener; this return still passes through finally.
      if (toggledOff()) {
        if (LOG.isDebugEnabled()) {
          logToDebugOrTrace(LOG, "Synchronous replication is toggled off; ignoring " + changes);
        }
        return;
      }

      if (LOG.isDebugEnabled()) {
        logToDebugOrTrace(LOG, "Received notification: " + changes);
      }

      // Changes are applied one at a time in list order; an exception from any change, including
      // an unknown change type, stops the loop and leaves the later changes unprocessed.
      for (DesignerObjectChange change : changes) {
        long txnId = change.getTxnId();
        // Type id, object id and uuid form the reference that both the loader lookup and the
        // persister lookup key on.
        TypedRef<Object, Object> ref = new TypedRefImpl<Object, Object>(change.getObjectTypeId(), change.getObjectId(), change.getObjectUuid());
        switch (change.getChangeType()) {
          case upsert:
            upsert(txnId, ref, sink);
            break;
          case delete:
            delete(txnId, ref, sink);
            break;
          default:
            throw new IllegalStateException("Unknown ChangeType " + change.getChangeType() + " when processing: " + change);
        }
      }
    } finally {
      SpringSecurityContextHelper.setSpringSecurityContext(origSpringSecCtx);
    }
  }

  private void upsert(long txnId, TypedRef<Object, Object> ref, Sink sink) {
    // The first source with a loader for the type is used.
    Loader<Object, Object, Object> ldr = null;
    for (Source source : sources) {
      Optional<Loader<Object, Object, Object>> optLdr = Replicators.getLoaderForType(source, ref.getType());

      if (optLdr.isPresent()) {
        ldr = optLdr.get();
        break;
      }
    }

    if (ldr == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No loader configured for data of type [" + ref.getType() + "], so not replicating this upsert: " + ref);
      }

      return;
    }

    // Only the first persister is used even when several are configured for the type.
    List<Persister<Object, Object, Object>> persisters = Replicators.getPersistersForType(sink, ref.getType());
    if (persisters.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No persister configured for data of type [" + ref.getType() + "], so not replicating this upsert: " + ref);
      }

      return;
    }

    Persister<Object, Object, Object> p = persisters.get(0);
    List<Object> objectsToUpsert = load(ldr, ref);
    ImmutableList.Builder<TxnIdAndValue<Object>> txnIdsAndValues = ImmutableList.builder();

    // Every object loaded for this reference is tagged with the same transaction id.
    for (Object objectToUpsert : objectsToUpsert) {
      txnIdsAndValues.add(new TxnIdAndValue<Object>(txnId, objectToUpsert));
      // Rule content is also converted to a core rule and pushed into the RuleRepository cache; a
      // failure there is only logged, and the object still reaches the persister because it was
      // added to the batch first.
      if (objectToUpsert instanceof ContentData) {
        Content content = ((ContentData) objectToUpsert).getContent();
        if (content instanceof Rule) {
          try {
            RuleToCoreConverter converter =
                RuleToCoreConverterFactory.getRuleToCoreConverter((Rule) content);
            com.torneno.core.expr.rule.Rule coreRule = converter.convert();
            RuleRepository.updateCacheForRuleChange(coreRule);
          } catch (Exception e) {
            LOG.warn("Could not add rule [" + objectToUpsert + "] to rule repository", e);
          }
        }
      }
    }

    // Runs even when the loader returned nothing, in which case the persister receives an empty
    // list.
    persist(p, txnIdsAndValues.build());
  }

  /**
   * Unlike upsert, no source is consulted, since the delete is described fully by the reference.
   */
  private void delete(long txnId, TypedRef<Object, Object> ref, Sink sink) {
    List<Persister<Object, Object, Object>> persisters = Replicators.getPersistersForType(sink, ref.getType());
    if (persisters.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No persister configured for data of type [" + ref.getType() + "], so not replicating this delete: " + ref);
      }

      return;
    }

    Persister<Object, Object, Object> p = persisters.get(0);
    ImmutableList<TxnIdAndTypedRef<Object, Object>> txnIdAndTypedRefs =
        ImmutableList.of(new TxnIdAndTypedRef<Object, Object>(txnId, ref));

    p.delete(txnIdAndTypedRefs, true);
  }

  private boolean toggledOff() {
    ImpactAnalysisConfiguration c = (ImpactAnalysisConfiguration) ConfigurationFactory.getConfiguration(ImpactAnalysisConfiguration.class);
    return !c.isSynchronousReplicationEnabled();
  }

  private String getThreadInfo() {
    Thread th = Thread.currentThread();
    return "\"" + th.getName() + "\" [id=" + th.getId() + "]";
  }

  /**
   * At trace level the message carries a StackTrace showing who triggered it; otherwise it goes to
   * debug. Callers check isDebugEnabled first, so nothing is logged below debug.
   */
  private static void logToDebugOrTrace(Logger logger, String msg) {
    if (logger.isTraceEnabled()) {
      logger.trace(msg, new StackTrace());
    } else {
      logger.debug(msg);
    }
  }

  /**
   * Wraps the reference in a one-element set for the loader and copies the returned iterator into
   * a list so its size can be logged. The stopwatch covers only the get call; draining the
   * iterator happens after it stops.
   */
  private List<Object> load(Loader<Object, Object, Object> ldr, TypedRef<Object, Object> ref) {
    Stopwatch loadSw = new Stopwatch();
    Iterator<Object> objects = ldr.get(Sets.newHashSet(ref));
    long loadDuration = loadSw.stopGetTimeMs();
    List<Object> objectsArrayList = Lists.newArrayList(objects);
    int numOfObjects = objectsArrayList.size();
    if (LOG.isDebugEnabled()) {
      final String msg = "Finished loading object(s) for uuid: " + ref.getUuid() + ", type: "
          + ref.getType() + ". " + numOfObjects + " objects loaded, used " + loadDuration + " ms.";

      LOG.debug(msg);
    }

    return objectsArrayList;
  }

  private void persist(Persister<Object, Object, Object> p, ImmutableList<TxnIdAndValue<Object>> txnIdsAndValues) {
    Stopwatch persistSw = new Stopwatch();
    p.upsert(txnIdsAndValues, true);
    long persistDuration = persistSw.stopGetTimeMs();
    // A persist that takes more than 1000 ms logs a warning with the object count, e.g. 1500 ms;
    // exactly 1000 ms still goes to debug.
    if (persistDuration > 1000) {
      final String msg = "Used " + persistDuration + " ms to persist objects, objects count: " + txnIdsAndValues.size();
      LOG.warn(msg);
    } else {
      if (LOG.isDebugEnabled()) {
        final String msg = "Finished persisting " + txnIdsAndValues.size() +
            " objects to ES in " + persistDuration + " ms.";
        LOG.debug(msg);
      }
    }
  }
}

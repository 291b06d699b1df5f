/*
 * Configures the base replicator for impact analysis: a random server id per instance, a
 * five-minute lock-break threshold, and the IA bulk-load and incremental-update result handlers.
 * It also records the keys of the given sources.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Replicator;
import com.appian.dl.replicator.ReplicatorImpl;
import com.appian.dl.replicator.Sink;
import com.appian.dl.replicator.Source;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class IaReplicator extends ReplicatorImpl implements Replicator {
  /**
   * Passed to the base replicator as its lock-break limit: 5 minutes, which is 300000 ms.
   */
  static final long BREAK_LOCK_MAX_MILLIS_SINCE_HEARTBEAT = TimeUnit.MINUTES.toMillis(5);
  private final ImmutableSet<String> sourceKeys;

  public IaReplicator(Iterable<Source> sources, Iterable<Sink> sinks) {
    super(
        sources,
        sinks,
        getMyServerId(),
        BREAK_LOCK_MAX_MILLIS_SINCE_HEARTBEAT,
        false,
        new IaBulkLoadResultHandler(),
        new IaIncrementalUpdateResultHandler()
    );

    // A linked set keeps the sources in their given order and drops duplicate keys.
    Set<String> sk = Sets.newLinkedHashSet();
    for(Source source : sources) {
      sk.add(source.getKey());
    }

    this.sourceKeys = ImmutableSet.copyOf(sk);
  }

  private static String getMyServerId() {
    // A new random UUID on each construction, so the id differs on every new replicator.
    return UUID.randomUUID().toString();
  }

  public Set<String> getSourceKeys() {
    return this.sourceKeys;
  }
}

/*
 * Elasticsearch-backed sink for the impact-analysis index. It checks that replicated data is
 * complete and recent enough, does not support deleting everything, and holds a list of persisters
 * that can be extended after construction. It also defines the static set of type ids that impact
 * analysis supports and a mapping from collaboration content type ids to IaType.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Persister;
import com.appian.dl.replicator.Sink;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.es.SinkEsImpl;
import com.appian.es.client.ClientProvider;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class IaSink extends SinkEsImpl implements Sink {

  private final ObjectRelationshipsService rr;
  private final List<Persister<Object, Object, Object>> persisters;

  public IaSink(String indexKey, ClientProvider clientProvider, CdtRepo repo, Set<Datatype> sinkPersistedDts, ObjectRelationshipsService rr, List<Persister<Object, Object, Object>> persisters) {
    super(indexKey, clientProvider, repo, sinkPersistedDts);
    this.rr = Objects.requireNonNull(rr);
    this.persisters = Objects.requireNonNull(persisters);
  }

  @Override
  public Timestamp requireUpToDate(final Set<String> sourceKeys, final long maxDataAge, final TimeUnit maxDataAgeUnit) {
    // Throws if any source has no up-to-date timestamp, or if the oldest timestamp is earlier than
    // now minus maxDataAge; otherwise it returns the oldest. For example, with 1 DAYS the limit is
    // 86400000 ms, so a source last up to date two days ago causes an exception.
    final Map<String, Optional<Timestamp>> upToDateAsOfBySource = getUpToDateAsOf(sourceKeys);
    final Collection<Optional<Timestamp>> upToDateAsOf = upToDateAsOfBySource.values();
    if(upToDateAsOf.contains(Optional.<Timestamp>absent())) {
      throw new IllegalStateException("Data has not been fully replicated to the index. upToDateAsOfBySource: " + upToDateAsOfBySource);
    }

    // If the map has no entries, Collections.min throws NoSuchElementException.
    final List<Timestamp> upToDateAsOfTimestamps = Lists.newArrayList(Optional.presentInstances(upToDateAsOf));
    final Timestamp oldestUpToDateAsOf = Collections.min(upToDateAsOfTimestamps);
    final long maxDataAgeMs = maxDataAgeUnit.toMillis(maxDataAge);
    final Timestamp minAllowedUpToDateAsOf = new Timestamp(System.currentTimeMillis() - maxDataAgeMs);
    if(oldestUpToDateAsOf.before(minAllowedUpToDateAsOf)) {
      // Note that since the toString of an enum returns the enum name, this exception message is a little funky since it'll read like
      // Data in the index is over 1 days behind the system of record...
      throw new IllegalStateException("Data in the index is over " + maxDataAge + " " + maxDataAgeUnit.toString().toLowerCase() + " behind the system of record. upToDateAsOfBySource: " + upToDateAsOfBySource);
    }

    return oldestUpToDateAsOf;
  }

  @Override
  public void deleteAll() {
    // Deleting everything is not supported on this sink.
    throw new UnsupportedOperationException();
  }

  public void registerPersisters(List<Persister<Object, Object, Object>> persisters) {
    // Appends to the list given to the constructor, so that list must be mutable. The caller's
    // list and getPersisters both see the added persisters.
    this.persisters.addAll(persisters);
  }

  public List<Persister<Object, Object, Object>> getPersisters() {
    return persisters;
  }

  /**
   * Resolves the record-type id through the administrator type service. It is called while
   * SUPPORTED_IA_TYPES is being built during class initialization.
   */
  private static final Long getRecordTypeId() {
    ExtendedDataTypeProvider dtp = DatatypeUtils.getAdministratorTypeService();
    return IaType.RECORD_TYPE.getTypeId(dtp);
  }

  /*
   * These are the dt where a datatype id as the sink key in the CDT map is expected
   */
  static final ImmutableSet<Long> SUPPORTED_IA_TYPES = ImmutableSet.<Long> builder().
      add(AppianTypeLong.DATATYPE,
          AppianTypeLong.CONTENT_RULE,
          AppianTypeLong.CONTENT_FREEFORM_RULE,
          AppianTypeLong.CONTENT_CONSTANT,
          AppianTypeLong.QUERY_RULE,
          AppianTypeLong.DATA_STORE,
          AppianTypeLong.DOCUMENT,
          AppianTypeLong.COMMUNITY,
          AppianTypeLong.KNOWLEDGE_CENTER,
          AppianTypeLong.FOLDER,
          AppianTypeLong.PROCESS_MODEL,
          AppianTypeLong.PROCESS_MODEL_FOLDER,
          AppianTypeLong.APPLICATION,
          AppianTypeLong.TEMPO_FEED,
      getRecordTypeId(),
          AppianTypeLong.TEMPO_REPORT,
          AppianTypeLong.TASK_REPORT,
          AppianTypeLong.GROUP,
          AppianTypeLong.GROUP_TYPE,
          AppianTypeLong.RULE_FOLDER,
          AppianTypeLong.WEB_API,
          AppianTypeLong.SITE).
      build();

  /**
   * Links the four collaboration content type ids to their IaType values.
   */
  protected static final ImmutableMap<Long, IaType> COLLAB_CONTENT_TYPEID_IATYPE_MAPPING = ImmutableMap.<Long, IaType>builder()
        .put(AppianTypeLong.KNOWLEDGE_CENTER, IaType.KNOWLEDGE_CENTER)
        .put(AppianTypeLong.DOCUMENT, IaType.DOCUMENT)
        .put(AppianTypeLong.FOLDER, IaType.FOLDER)
        .put(AppianTypeLong.COMMUNITY, IaType.COMMUNITY)
        .build();

  @VisibleForTesting
  public static boolean isSupportedIaType(Long dtId) {
    return SUPPORTED_IA_TYPES.contains(dtId);
  }
}

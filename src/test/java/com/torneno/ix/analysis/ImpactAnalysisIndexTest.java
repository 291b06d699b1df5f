/*
 * Exercises the impact-analysis index of a started TestHost along four paths: the scheduled bulk
 * replication, the tracked changes that the content, group and import services send it at once,
 * the tombstone and reindex queue that a delete leaves, and the version check that turns a stale
 * upsert into a skip. Objects that only the replication should index are created with
 * IaTrackedChangesListener switched off for the current thread, and it is switched back on in a
 * finally block. Two system properties steer the index per test, and the AfterEach hook clears
 * them and resets the groups strategy so that no test hands its settings to the next host.
 */
package com.torneno.ix.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.dl.replicator.Persister;
import com.appian.dl.replicator.Replicators;
import com.appian.dl.replicator.TxnIdAndValue;
import com.appian.dl.replicator.UpsertResult;
import com.appian.dl.txn.TxnMetadata;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.torneno.ag.ExtendedGroupServiceImpl;
import com.torneno.ag.GroupAndDirectReferences;
import com.torneno.host.TestHost;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectDependencies;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentServiceImpl;
import com.torneno.suiteapi.content.Folder;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.personalization.GroupTypeServiceImpl;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The impact-analysis index as the host keeps it: filled by the background replication the start schedules, kept
 * current by the tracked changes of the host's services and of imports, and queried through ObjectRelationshipsService. */
class ImpactAnalysisIndexTest {
  /**
   * Set by startReplicatingOnce only for the duration of TestHost.start and cleared right after,
   * so hosts started elsewhere use the default interval; the value is in milliseconds.
   */
  private static final String INTERVAL = "conf.searchserver.REPLICATION_INTERVAL_MS";
  /**
   * Set to 1 by the threshold test, so that its two groups exceed the threshold and the stored
   * groups strategy becomes designer-only.
   */
  private static final String GROUPS_THRESHOLD = "conf.ia.internal.GROUPS_DESIGNER_ONLY_THRESHOLD";
  /**
   * When "true", an import leaves the index untouched until the next replicate call, as the
   * tracked-changes test checks.
   */
  private static final String HOLD_BACK_DURING_IMPORT = "conf.features.DISABLE_IA_REAL_TIME_INDEXING_DURING_IX_IMPORT";

  /**
   * Runs after every test, passed or failed, because the threshold test changes the properties,
   * the stored groups strategy and the strategy cached in the handler singleton, and each of these
   * would otherwise carry over.
   */
  @AfterEach
  void indexAllAgain() {
    System.clearProperty(GROUPS_THRESHOLD);
    System.clearProperty(HOLD_BACK_DURING_IMPORT);
    // The stored strategy and the singleton's cached copy are reset separately, since the
    // threshold test asserts on both.
    ImpactAnalysisRdbmsConfiguration.clearGroupsIndexingStrategyValue();
    GroupsIndexingStrategyHandler.INSTANCE.setCachedIndexingStrategy(IndexingStrategy.INDEX_ALL);
  }

  /** A host whose background replication runs once, 1.5 s after the start (the next run would be a minute later). */
  private static TestHost startReplicatingOnce() {
    // The value is the delay of the first run, in milliseconds. The finally block clears the
    // property even when start throws, so a failed start does not leak the short interval.
    System.setProperty(INTERVAL, "1500");
    try {
      return TestHost.start();
    } finally {
      System.clearProperty(INTERVAL);
    }
  }

  /** Waits until every source has been replicated since the given time. */
  private static void awaitReplicationSince(TestHost host, long since) throws InterruptedException {
    Set<String> sources = host.bean(IaReplicator.class).getSourceKeys();
    // Polls at most 201 times with 200 sleeps of 50 ms between them, about ten seconds in all, and
    // rethrows the last IllegalStateException if the sources are still behind.
    for (int i = 0; ; i++) {
      try {
        // The allowed age is the time elapsed since `since`, so it grows with each attempt and
        // only a replication after that moment passes. Example: with since = T and now = T + 600
        // ms, the window is 600 ms.
        host.bean(IaSink.class).requireUpToDate(sources, System.currentTimeMillis() - since, TimeUnit.MILLISECONDS);
        return;
      } catch (IllegalStateException e) {
        if (i == 200) {
          throw e;
        }
        Thread.sleep(50);
      }
    }
  }

  /** Rule folder RF, folder F, constant C (in RF, of type folder: F) and expression rule R (in RF, using C). */
  private static final class Rules {
    final ContentServiceImpl cs;
    final TypedUuid rf;
    final TypedUuid f;
    final TypedUuid c;
    final TypedUuid r;
    /**
     * Numeric ids are kept for the delete test and for redefineRule. The TypedUuid fields hold
     * content uuids, which are the keys of the index queries.
     */
    final Long fId;
    final Long rId;

    Rules(TestHost host) throws Exception {
      cs = host.bean(ContentServiceImpl.class);
      RulesFolder rulesFolder = new RulesFolder();
      rulesFolder.setName("RF");
      rulesFolder.setParent(ContentConstants.KNOWLEDGE_ROOT);
      Long rfId = cs.create(rulesFolder, ContentConstants.UNIQUE_NONE);
      Folder folder = new Folder();
      folder.setName("F");
      folder.setParent(ContentConstants.KNOWLEDGE_ROOT);
      fId = cs.create(folder, ContentConstants.UNIQUE_NONE);
      Constant constant = new Constant();
      constant.setName("C");
      constant.setParent(rfId);
      // C's value is F's id typed as a folder, which is what gives C a dependency on F and F an
      // impact on C in the tests.
      constant.setTypedValue(new TypedValue(AppianTypeLong.FOLDER, fId));
      Long cId = cs.create(constant, ContentConstants.UNIQUE_NONE);
      FreeformRule rule = new FreeformRule();
      rule.setName("R");
      rule.setParent(rfId);
      // cons!C references the constant, so R depends on C as well as on its parent folder RF.
      rule.setDefinition("cons!C");
      rId = cs.create(rule, ContentConstants.UNIQUE_NONE);
      // create returns only ids, so each uuid is read back from the current version.
      rf = new TypedUuid(IaType.RULE_FOLDER, uuid(rfId));
      f = new TypedUuid(IaType.FOLDER, uuid(fId));
      c = new TypedUuid(IaType.CONSTANT, uuid(cId));
      r = new TypedUuid(IaType.FREEFORM_RULE, uuid(rId));
    }

    String uuid(Long id) throws Exception {
      return cs.getVersion(id, ContentConstants.VERSION_CURRENT).getUuid();
    }

    /**
     * Saves a new version of R with the given definition. With tracked changes on, the tests
     * expect the index to follow this save without a replicate call.
     */
    void redefineRule(String definition) throws Exception {
      FreeformRule rule = (FreeformRule) cs.getVersion(rId, ContentConstants.VERSION_CURRENT);
      rule.setDefinition(definition);
      cs.createVersion(rule, ContentConstants.UNIQUE_NONE);
    }
  }

  private static Long createGroupType(TestHost host, String name) throws Exception {
    GroupType groupType = new GroupType();
    groupType.setGroupTypeName(name);
    return host.bean(GroupTypeServiceImpl.class).createGroupType(groupType);
  }

  private static Group group(String name, Long groupTypeId) {
    Group group = new Group();
    group.setGroupName(name);
    group.setGroupTypeId(groupTypeId);
    return group;
  }

  /**
   * Index references to groups and group types use the uuid read back from the service, not the
   * numeric id.
   */
  private static TypedUuid groupRef(TestHost host, Long groupId) throws Exception {
    return new TypedUuid(IaType.GROUP, host.bean(ExtendedGroupServiceImpl.class).getGroup(groupId).getUuid());
  }

  private static TypedUuid groupTypeRef(TestHost host, Long groupTypeId) throws Exception {
    return new TypedUuid(IaType.GROUP_TYPE, host.bean(GroupTypeServiceImpl.class).getGroupType(groupTypeId).getUuid());
  }

  @Test
  void theStartBulkLoadsTheHostsObjectsAndTheIndexAnswersDependencyAndImpactQueries() throws Exception {
    try (TestHost host = startReplicatingOnce()) {
      IaSink sink = host.bean(IaSink.class);
      Set<String> sources = host.bean(IaReplicator.class).getSourceKeys();
      // Before the first replication run, no source counts as up to date even when an age of a
      // full day is allowed.
      assertThrows(IllegalStateException.class, () -> sink.requireUpToDate(sources, 1, TimeUnit.DAYS));
      Rules rules;
      Long gtId;
      Long gId;
      IaTrackedChangesListener.disableForCurrentThread(); // only the replication indexes these
      try {
        rules = new Rules(host);
        gtId = createGroupType(host, "GT");
        gId = host.bean(ExtendedGroupServiceImpl.class).createGroup(group("G", gtId));
      } finally {
        IaTrackedChangesListener.enableForCurrentThread();
      }
      ObjectRelationshipsService ors = host.bean(ObjectRelationshipsService.class);
      TypedUuid g = groupRef(host, gId);
      TypedUuid gt = groupTypeRef(host, gtId);
      TypedUuid missing = new TypedUuid(IaType.GROUP, "no-such-group");
      // Nothing is indexed yet, so both R and G come back as absent.
      assertEquals(ImmutableSet.of(rules.r, g), ors.filterForAbsent(ImmutableSet.of(rules.r, g)));

      // Passing the current time means the wait needs a replication run that happens after the
      // objects above exist.
      awaitReplicationSince(host, System.currentTimeMillis());

      // R depends on C through its definition and on RF as its parent.
      assertEquals(ImmutableSet.of(rules.c, rules.rf), ors.getDependencies(rules.r).getAllTypedUuids());
      assertEquals(ImmutableSet.of(gt), ors.getDependencies(g).getAllTypedUuids());
      assertEquals(ImmutableSet.of(rules.c),
          ors.getDependenciesFiltered(ImmutableSet.of(rules.r), ImmutableSet.of(IaType.CONSTANT)).get(rules.r).getAllTypedUuids());
      assertEquals(ImmutableSet.of(rules.r), ors.getImpacts(rules.c).getAllTypedUuids());
      // F's only impact is C, because C's value points at F.
      assertEquals(ImmutableSet.of(rules.c), ors.getImpacts(rules.f).getAllTypedUuids());
      assertEquals(ImmutableSet.of(rules.r),
          ors.getImpactsFiltered(ImmutableSet.of(rules.rf), ImmutableSet.of(IaType.FREEFORM_RULE)).get(rules.rf).getAllTypedUuids());
      // The counts follow from the sets above: R has 2 dependencies (C and RF), and G has 1 (GT).
      assertEquals(ImmutableMap.of(rules.r, 2L, g, 1L), ors.getCountOfDependencies(ImmutableSet.of(rules.r, g)));
      // RF is the parent of both C and R, which gives 2 impacts; GT has its single group.
      assertEquals(ImmutableMap.of(rules.rf, 2L, gt, 1L), ors.getCountOfImpacts(ImmutableSet.of(rules.rf, gt)));
      // The impacts of RF and F are merged into one set: RF gives C and R, and F gives C again,
      // which leaves {C, R}.
      assertEquals(ImmutableSet.of(rules.c, rules.r),
          ors.getUniqueImpactsFiltered(ImmutableSet.of(rules.rf, rules.f), ImmutableSet.of(IaType.CONSTANT, IaType.FREEFORM_RULE)));
      // Keyed by bare uuid and asked per type: some free-form rule depends on C, and none depends
      // on F.
      assertEquals(ImmutableMap.of(rules.c.getUuid(), true, rules.f.getUuid(), false),
          ors.existsDependency(IaType.FREEFORM_RULE, ImmutableSet.of(rules.c.getUuid(), rules.f.getUuid())));
      assertEquals(ImmutableMap.of(rules.c, true, rules.f, false), ors.existsDependency(rules.r, ImmutableSet.of(rules.c, rules.f)));
      // Once the replication has run, only the made-up group is still absent.
      assertEquals(ImmutableSet.of(missing), ors.filterForAbsent(ImmutableSet.of(rules.r, g, gt, missing)));
    }
  }

  @Test
  void trackedChangesUpdateTheIndexAtOnceUnlessAnImportHoldsThemBack() throws Exception {
    try (TestHost host = TestHost.start()) {
      IaReplicator replicator = host.bean(IaReplicator.class);
      replicator.replicate(); // the bulk load; what follows is replicated incrementally
      ObjectRelationshipsService ors = host.bean(ObjectRelationshipsService.class);
      // Created with the listener on, so each create reaches the index as a tracked change.
      Rules rules = new Rules(host);
      // These dependencies are present without any replicate call after the creates.
      assertEquals(ImmutableSet.of(rules.c, rules.rf), ors.getDependencies(rules.r).getAllTypedUuids());
      // A plain string literal drops the reference to C.
      rules.redefineRule("\"no constant\"");
      assertEquals(ImmutableSet.of(rules.rf), ors.getDependencies(rules.r).getAllTypedUuids());
      // C's impacts update together with R's dependencies, so the reverse side of the relationship
      // follows at once.
      assertTrue(ors.getImpacts(rules.c).getAllTypedUuids().isEmpty());

      TypedUuid exampleTeam = new TypedUuid(IaType.GROUP, "d7dfe043-0a57-422c-96f3-4973180e1bef");
      TypedUuid exampleTeamType = new TypedUuid(IaType.GROUP_TYPE, "78c12c0f-42b0-45d5-930f-5adc99db214d");
      // The first import runs while hold-back is off, so the imported group is indexed right away.
      importExample(host);
      ObjectDependencies imported = ors.getDependencies(exampleTeam);
      assertEquals(ImmutableSet.of(exampleTeamType), imported.getAllTypedUuids());

      // Takes effect for the next import; indexAllAgain clears it after the test.
      System.setProperty(HOLD_BACK_DURING_IMPORT, "true");
      importExample(host); // updates the objects; the index does not follow yet
      // The entry's version is unchanged, which shows that the second import left the index alone.
      assertEquals(imported.getVersion(), ors.getDependencies(exampleTeam).getVersion());
      replicator.replicate();
      ObjectDependencies replicated = ors.getDependencies(exampleTeam);
      // The replicate run writes a newer version that keeps the same dependencies.
      assertTrue(replicated.getVersion() > imported.getVersion(), replicated + " after " + imported);
      assertEquals(ImmutableSet.of(exampleTeamType), replicated.getAllTypedUuids());
    }
  }

  /**
   * Reads the package from a path relative to the working directory, and fails the test unless the
   * result text reports an empty failed list.
   */
  private static void importExample(TestHost host) throws Exception {
    try (InputStream pkg = new FileInputStream("example/example-package.zip")) {
      assertTrue(host.importExportService().importPackage(pkg, null).toString().contains("failed []"));
    }
  }

  @Test
  void aDeleteTombstonesTheEntryAndQueuesItsImpactsForReindexing() throws Exception {
    try (TestHost host = TestHost.start()) {
      IaReplicator replicator = host.bean(IaReplicator.class);
      replicator.replicate();
      ObjectRelationshipsService ors = host.bean(ObjectRelationshipsService.class);
      Rules rules = new Rules(host);
      KContentSource changeLog = host.bean(KContentSource.class);
      // Every transaction logged after this id belongs to the delete below.
      long beforeDelete = changeLog.getMaxTxnId();

      rules.cs.delete(rules.fId, false);

      // Fetches up to 10 transactions after beforeDelete. The test expects exactly two: F's
      // tombstone and the upsert that queues C.
      List<TxnMetadata<Object, Object>> txns = changeLog.getTxns(beforeDelete, 10);
      assertEquals(2, txns.size(), txns.toString());
      ObjectDependencies tombstone = ors.getDependencies(rules.f);
      assertTrue(tombstone.isEmpty());
      // The tombstone's version is the id of the first transaction of the delete.
      assertEquals(Long.valueOf(txns.get(0).getId()), tombstone.getVersion());
      assertEquals(rules.c.getUuid(), txns.get(1).getUpserts().get(0).getUuid()); // F's impact, queued
      // Until the queue is replicated, F's impacts still list C.
      assertEquals(ImmutableSet.of(rules.c), ors.getImpacts(rules.f).getAllTypedUuids());

      // Once the queued C is reindexed, C depends only on RF and F has no impacts left.
      replicator.replicate();
      assertEquals(ImmutableSet.of(rules.rf), ors.getDependencies(rules.c).getAllTypedUuids());
      assertTrue(ors.getImpacts(rules.f).getAllTypedUuids().isEmpty());
    }
  }

  @Test
  void aStaleVersionIsRefusedAsAVersionConflictAndCountedAsSkipped() throws Exception {
    try (TestHost host = TestHost.start()) {
      ExtendedGroupServiceImpl groups = host.bean(ExtendedGroupServiceImpl.class);
      Long gt1 = createGroupType(host, "GT1");
      Long gt2 = createGroupType(host, "GT2");
      Long gId = groups.createGroup(group("G", gt1));
      TypedUuid g = groupRef(host, gId);
      ObjectRelationshipsService ors = host.bean(ObjectRelationshipsService.class);
      // The version of G's entry while G still belongs to GT1.
      long staleVersion = ors.getDependencies(g).getVersion();
      // A snapshot of G and its references, taken before the move.
      GroupAndDirectReferences stale = groups.getGroupAndDirectReferences(gId);
      Group moved = group("G", gt2);
      moved.setId(gId);
      // Moving G to GT2 writes a newer version of G's entry into the index.
      groups.updateGroup(moved);

      // The first persister that the sink has for groups.
      Persister<Object, Object, Object> persister =
          Replicators.getPersistersForType(host.bean(IaSink.class), AppianTypeLong.GROUP).get(0);
      // Upserts the old snapshot under its old transaction id, which is older than the version the
      // move wrote.
      UpsertResult<Object, Object> result = persister.upsert(
          Collections.singletonList(new TxnIdAndValue<Object>(staleVersion, stale)), true).getResult();

      // The stale upsert is expected to be skipped, neither applied nor reported as a failure.
      assertEquals(1, result.numSkipped());
      assertEquals(0, result.numSuccessful());
      assertTrue(result.failed().isEmpty());
      // The entry still holds the newer group type, so the skip left it untouched.
      assertEquals(ImmutableSet.of(groupTypeRef(host, gt2)), ors.getDependencies(g).getAllTypedUuids());
    }
  }

  @Test
  void pastTheThresholdGroupsAreIndexedOnlyWhenDesignObjectsUseThem() throws Exception {
    // Set before the host starts. The two groups created below exceed the threshold of 1.
    System.setProperty(GROUPS_THRESHOLD, "1");
    try (TestHost host = startReplicatingOnce()) {
      Long gtId;
      Long g1;
      Long g2;
      IaTrackedChangesListener.disableForCurrentThread();
      try {
        gtId = createGroupType(host, "GT");
        g1 = host.bean(ExtendedGroupServiceImpl.class).createGroup(group("G1", gtId));
        g2 = host.bean(ExtendedGroupServiceImpl.class).createGroup(group("G2", gtId));
      } finally {
        IaTrackedChangesListener.enableForCurrentThread();
      }

      awaitReplicationSince(host, System.currentTimeMillis());

      ImpactAnalysisRdbmsConfiguration stored = ConfigurationFactory.getConfiguration(ImpactAnalysisRdbmsConfiguration.class);
      // Only the groups strategy changed; collaboration content is still indexed in full.
      assertEquals(IndexingStrategy.INDEX_DESIGNER_ONLY, stored.getGroupsIndexingStrategy());
      assertEquals(IndexingStrategy.INDEX_ALL, stored.getCollabContentIndexingStrategy());
      assertFalse(GroupsIndexingStrategyHandler.INSTANCE.shouldIndexNonDesignerObjects());
      assertTrue(IndexingStrategyHandler.objectsNotInApplicationMayNotBeIndexed());
      TypedUuid gt = groupTypeRef(host, gtId);
      Set<TypedUuid> groups = ImmutableSet.of(groupRef(host, g1), groupRef(host, g2));
      // Neither group is used by a design object, so both stay out of the index, while their group
      // type is indexed.
      assertEquals(groups, host.bean(ObjectRelationshipsService.class).filterForAbsent(
          ImmutableSet.<TypedUuid>builder().addAll(groups).add(gt).build()));
    }
  }
}

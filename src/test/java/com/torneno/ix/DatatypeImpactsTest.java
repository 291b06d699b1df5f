/*
 * Tests impact analysis and the impact update for a record datatype that has been versioned.
 * Before each test, a fresh host gets an old version of Request, a Holder type that embeds it, and
 * a rule, a process model and a data store that use it, plus an application that holds the model.
 * The old version is then deactivated and a new one is created under the same qualified name. One
 * test checks what DatatypeImpactAnalysisFacade reports for the current version, one runs
 * UpdateDatatypeImpactsFacade over the users and checks that each now points at the new version,
 * and one queries GraphCalculator and ObjectRelationshipsService directly. Setup and teardown
 * bracket each test, so a change made in one test, such as the deleted data store, never reaches
 * another.
 */
package com.torneno.ix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.applications.ImportDetails;
import com.torneno.host.TestHost;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.ix.analysis.IaTrackedChangesListener;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectImpacts;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.graph.Edge;
import com.torneno.ix.graph.GraphCalculator;
import com.torneno.ix.graph.VertexWithEdges;
import com.torneno.process.design.ExtendedProcessDesignServiceImpl;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationServiceImpl;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentServiceImpl;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessModelFolder;
import com.torneno.suiteapi.process.ProcessNode;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeServiceImpl;
import com.torneno.type.TypeRef;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigImpl;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What depends on a datatype, through its older deactivated version, as the index and an export walk find it; and the
 * update that re-imports the users of the old version so that they use the current one. */
class DatatypeImpactsTest {
  /**
   * Qualified name shared by both versions of Request; getRelationshipsByUuid and the index's
   * TypedUuid address the datatype by this name's string form rather than by either id.
   */
  private static final QName REQUEST = new QName("urn:ix:test", "Request");

  /**
   * Started anew before each test and closed after it.
   */
  private TestHost host;
  private ExtendedTypeServiceImpl ts;
  private ContentServiceImpl cs;
  private ExtendedProcessDesignServiceImpl pds;
  private DataStoreConfigRepositoryContentImpl dataStores;
  /**
   * Id of the first Request version, deactivated at the end of setup; v2 is the version created
   * after it under the same name.
   */
  private Long v1;
  private Long v2;
  /**
   * Id of the Holder datatype, whose single field is typed with v1.
   */
  private Long holder;
  /**
   * Ids of the objects that use v1, kept so the assertions can name them.
   */
  private Long ruleId;
  private Long pmId;
  private Long dsId;
  private Long appId;

  /** Request (v1), Holder with a field of Request, and, using Request: a rule, a process model (which also uses Holder,
   * and is in an application) and a data store. Then Request gets a new version (v2) and v1 is deactivated. */
  @BeforeEach
  void usersOfAnOldVersion() throws Exception {
    host = TestHost.start();
    host.bean(IaReplicator.class).replicate(); // the bulk load; the objects below are indexed as they are made
    ts = host.bean(ExtendedTypeServiceImpl.class);
    cs = host.bean(ContentServiceImpl.class);
    pds = host.bean(ExtendedProcessDesignServiceImpl.class);
    // Data store drafts and versions go through this repository over the host's content service.
    dataStores = new DataStoreConfigRepositoryContentImpl(cs, null);
    v1 = datatype(REQUEST, new NamedTypedValue("title", AppianTypeLong.STRING));
    // Holder is made after v1 so that its field can take v1's id as its type.
    holder = datatype(new QName("urn:ix:test", "Holder"), new NamedTypedValue("request", v1));

    RulesFolder folder = new RulesFolder();
    folder.setName("Rules");
    folder.setParent(ContentConstants.KNOWLEDGE_ROOT);
    FreeformRule rule = new FreeformRule();
    rule.setName("newRequest");
    rule.setParent(cs.create(folder, ContentConstants.UNIQUE_NONE));
    // The rule names the type by id inside a type! literal, so its definition contains v1's
    // number; the update test expects the same text with v2's id in its place.
    rule.setDefinition("'type!#" + v1 + "'(title: ri!title)");
    ruleId = cs.create(rule, ContentConstants.UNIQUE_NONE);

    ProcessModelFolder pmFolder = new ProcessModelFolder();
    pmFolder.setName("Processes");
    ProcessModel pm = new ProcessModel();
    pm.setName(new LocaleString("Review"));
    pm.setFolderId(pds.createFolder(pmFolder).getId());
    // One variable is typed with the old Request and one with Holder, so the model depends on the
    // datatype both directly and through Holder.
    pm.setVariables(new NamedTypedValue[] {new NamedTypedValue("request", v1, null), new NamedTypedValue("box", holder, null)});
    ProcessNode start = new ProcessNode();
    start.setName("Start");
    pm.setProcessNodes(new ProcessNode[] {start});
    pmId = pds.createProcessModel(pm).getId();

    PersistedDataStoreConfigImpl ds = new PersistedDataStoreConfigImpl();
    ds.setName("Requests");
    PersistedEntity entity = new PersistedEntity();
    entity.setName("request");
    entity.setType(new TypeRef(v1));
    ds.getEntities().add(entity);
    // The data store is created as a draft and then published as a version, because the update
    // test reads back its latest version.
    dsId = dataStores.createDraft(ds);
    dataStores.createVersion(dataStores.getDraft(dsId), false);

    Application app = new Application();
    app.setName("Reviews");
    GlobalIdMap associated = new GlobalIdMap();
    // The application holds the process model by uuid, and this is what links the model to the
    // application in the impact graph.
    associated.get(Type.PROCESS_MODEL).add(pds.getProcessModel(pmId).getUuid());
    app.getAssociatedObjects().setGlobalIdMap(associated);
    appId = host.bean(ApplicationServiceImpl.class).create(app);

    // v1 is deactivated first, and then v2 is created under the same name with an extra date
    // field; the shared name is what ties the two together as versions.
    ts.deactivateTypes(new Long[] {v1});
    v2 = datatype(REQUEST, new NamedTypedValue("title", AppianTypeLong.STRING), new NamedTypedValue("due", AppianTypeLong.DATE));
  }

  @AfterEach
  void close() {
    host.close();
  }

  /**
   * Creates a record datatype, sets its fields and saves them with a separate update, and returns
   * the id that create assigned.
   */
  private Long datatype(QName name, NamedTypedValue... fields) {
    Datatype dt = ts.create(name, AppianTypeLong.RECORD, 0);
    dt.setInstanceProperties(fields);
    ts.update(dt);
    return dt.getId();
  }

  /**
   * Pairs a type id with an object id, the key shape the impact results use.
   */
  private static TypedValue tv(Long type, Long id) {
    return new TypedValue(type, id);
  }

  /**
   * Renders each edge as "typeId:id -> typeId:id" in a sorted set, so comparisons ignore order and
   * duplicates.
   */
  private static Set<String> edges(Collection<Edge> edges) {
    Set<String> result = new TreeSet<>();
    for (Edge e : edges) {
      result.add(e.getFrom().getId().getTypeId() + ":" + e.getFrom().getId().getId() + " -> "
          + e.getTo().getId().getTypeId() + ":" + e.getTo().getId().getId());
    }
    return result;
  }

  @Test
  void theImpactsOfADatatypeAreItsUsersThroughTheOldVersionWithWhatNeedsAnUpdate() throws Exception {
    // The analysis is run on v2, and the assertions expect it to cover v1 as well, as
    // allVersionsOfDtIds shows.
    DatatypeImpactAnalysisDetails details =
        new DatatypeImpactAnalysisFacade(ts, host.bean(ServiceContextProvider.class)).calculateDatatypeImpacts(v2, "Request");

    TypedValue pm = tv(AppianTypeLong.PROCESS_MODEL, pmId);
    TypedValue ds = tv(AppianTypeLong.DATA_STORE, dsId);
    TypedValue box = tv(AppianTypeLong.DATATYPE, holder);
    assertEquals(ImmutableSet.of(v1, v2), details.getAllVersionsOfDtIds());
    // The older version is named with a ^1 suffix, while the current one keeps its plain name.
    assertEquals(ImmutableMap.of(v1, "Request^1", v2, "Request", holder, "Holder"), details.getDtIdToNameMapping());
    // The direct impacts are the four objects from setup that refer to v1: Holder, the model, the
    // data store and the rule.
    assertEquals(ImmutableSet.of(pm, ds, box, tv(AppianTypeLong.CONTENT_FREEFORM_RULE, ruleId)),
        ImmutableSet.copyOf(details.getDirectImpacts()));
    // Here the rule is keyed under the generic content item type rather than the freeform rule
    // type used in the direct impacts; every impact maps to v1 alone, since nothing was made
    // against v2.
    assertEquals(ImmutableMap.of(pm, ImmutableSet.of(v1), ds, ImmutableSet.of(v1), box, ImmutableSet.of(v1),
        tv(AppianTypeLong.CONTENT_ITEM, ruleId), ImmutableSet.of(v1)), details.getImpactsToDtVersionMapping());
    // Only Holder and the process model are expected as indirect references that need an update;
    // the rule and the data store are not in this set.
    assertEquals(ImmutableSet.of(box, pm), details.getIndirectReferencesThatNeedUpdate());
    // The impact graph links the model to the application that holds it, and that application's id
    // is also the only entry in appIds.
    assertEquals(ImmutableMap.of(pm, ImmutableSet.of(tv(AppianTypeLong.APPLICATION, appId))), details.getIaGraph());
    assertEquals(ImmutableSet.of(appId), details.getAppIds());
    assertEquals(pds.getProcessModel(pmId).getUuid(), details.getImpactsIdToUuidMapping().get(pm));
  }

  @Test
  void theUpdateReImportsTheUsersOfTheOldVersionSoThatTheyUseTheCurrentOne() throws Exception {
    // The update receives the four users by local id, grouped by IX type, with the rule placed
    // under the content type.
    LocalIdMap users = new LocalIdMap();
    users.get(Type.PROCESS_MODEL).add(pmId);
    users.get(Type.CONTENT).add(ruleId);
    users.get(Type.DATA_STORE).add(dsId);
    users.get(Type.DATATYPE).add(holder);

    ImportDetails details = new UpdateDatatypeImpactsFacade(host.bean(ServiceContextProvider.class)).updateDatatypeReferences(users);

    // All four users are expected and all four are imported.
    assertEquals(4, details.getNumExpected());
    assertEquals(4, details.getNumImported());
    // Holder is fetched again by name, and the model's second variable is checked against this
    // current id rather than against the holder field.
    Datatype currentHolder = ts.getTypeByQualifiedName(new QName("urn:ix:test", "Holder"));
    assertEquals(v2, currentHolder.getInstanceProperties()[0].getInstanceType());
    NamedTypedValue[] variables = pds.getProcessModel(pmId).getVariables();
    assertEquals(Arrays.asList(v2, currentHolder.getId()), Arrays.asList(variables[0].getInstanceType(), variables[1].getInstanceType()));
    // After the update, the rule's type literal carries v2's id.
    assertEquals("'type!#" + v2 + "'(title: ri!title)",
        ((FreeformRule) cs.getVersion(ruleId, ContentConstants.VERSION_CURRENT)).getDefinition());
    PersistedDataStoreConfig ds = dataStores.getVersion(dsId, PersistedDataStoreConfig.VERSION_NUMBER_LATEST);
    assertEquals(v2, ds.getEntities().get(0).getType().getId());
    // The import log document must report four successes; the log text doubles as the failure
    // message.
    assertTrue(host.documentText(details.getLogDocumentId()).contains("Successful (4)"), host.documentText(details.getLogDocumentId()));
    // Once the users are updated, a fresh analysis finds nothing left that needs an update.
    assertTrue(new DatatypeImpactAnalysisFacade(ts, host.bean(ServiceContextProvider.class)).calculateDatatypeImpacts(v2, "Request")
        .getIndirectReferencesThatNeedUpdate().isEmpty());
  }

  @Test
  void theGraphCalculatorAnswersFromTheIndexWithLocalIdsAndDropsObjectsTheHostNoLongerHas() throws Exception {
    GraphCalculator gc = host.bean(GraphCalculator.class);
    ObjectRelationshipsService ors = host.bean(ObjectRelationshipsService.class);
    ProcessModel model = pds.getProcessModel(pmId);
    // Prefix for edges leaving the process model, in the same format that edges() produces.
    String pm = AppianTypeLong.PROCESS_MODEL + ":" + pmId + " -> ";
    String toHolder = pm + AppianTypeLong.DATATYPE + ":" + holder;
    String toRequest = pm + AppianTypeLong.DATATYPE + ":" + v2; // by uuid: the current version
    TypedUuid pmUuid = new TypedUuid(IaType.PROCESS_MODEL, model.getUuid());
    // Dependencies read from the index include the model's folder as well as both datatypes.
    assertEquals(ImmutableSet.of(pm + AppianTypeLong.PROCESS_MODEL_FOLDER + ":" + model.getFolderId(), toHolder, toRequest),
        edges(gc.getDependenciesEdges(ors.getDependencies(ImmutableSet.of(pmUuid)))));
    // Restricting direct dependencies to the datatype type drops the folder edge.
    assertEquals(ImmutableSet.of(toHolder, toRequest),
        edges(gc.getDirectDependencies(ImmutableSet.of(tv(AppianTypeLong.PROCESS_MODEL, pmId)), ImmutableSet.of(AppianTypeLong.DATATYPE))));
    // Holder's only direct impact is the model; edges run from the user to the object it uses.
    assertEquals(ImmutableSet.of(toHolder), edges(gc.getDirectImpacts(ImmutableSet.of(tv(AppianTypeLong.DATATYPE, holder)))));

    // The relationships of v2 list its users as impacts and list no dependencies.
    VertexWithEdges request = gc.getRelationships(tv(AppianTypeLong.DATATYPE, v2));
    assertEquals(tv(AppianTypeLong.DATATYPE, v2), request.getV().getIdTv());
    // Users are identified by uuid, and Holder's uuid is its qualified name in {namespace}local
    // form.
    Set<Object> users = ImmutableSet.of(model.getUuid(), "{urn:ix:test}Holder", uuid(ruleId), uuid(dsId));
    assertEquals(users, ImmutableSet.copyOf(Collections2.transform(request.getImpacts(), v -> v.getId().getUuid())));
    assertTrue(request.getDependencies().isEmpty());
    // Looking Request up by its qualified-name uuid gives the same impacts as looking it up
    // through v2's id.
    assertEquals(request.getImpacts(), gc.getRelationshipsByUuid(AppianTypeLong.DATATYPE, REQUEST.toString()).getImpacts());

    IaTrackedChangesListener.disableForCurrentThread(); // the index keeps the data store
    try {
      // Because tracking is off, the index still lists the deleted data store as an impact of
      // Request even though the host no longer has it.
      cs.delete(dsId, false);
    } finally {
      IaTrackedChangesListener.enableForCurrentThread();
    }
    TypedUuid requestUuid = new TypedUuid(IaType.DATA_TYPE, REQUEST.toString());
    Map<TypedUuid, ObjectImpacts> impacts = ors.getImpacts(ImmutableSet.of(requestUuid));
    // The index still reports four impacts, the deleted data store among them.
    assertEquals(4, impacts.get(requestUuid).getAllTypedUuids().size());
    Set<String> withoutDataStore = ImmutableSet.of(toRequest, AppianTypeLong.DATATYPE + ":" + holder + " -> " + AppianTypeLong.DATATYPE
        + ":" + v2, AppianTypeLong.CONTENT_FREEFORM_RULE + ":" + ruleId + " -> " + AppianTypeLong.DATATYPE + ":" + v2);
    // Edges built from those impacts leave out the data store the host no longer has, and the
    // direct impacts of v2 give the same three edges.
    assertEquals(withoutDataStore, edges(gc.getImpactEdges(impacts)));
    assertEquals(withoutDataStore, edges(gc.getDirectImpacts(ImmutableSet.of(tv(AppianTypeLong.DATATYPE, v2)))));
  }

  /**
   * Uuid of the current version of a content object.
   */
  private String uuid(Long contentId) throws Exception {
    return cs.getVersion(contentId, ContentConstants.VERSION_CURRENT).getUuid();
  }
}

/*
 * Builds a small set of objects once on a started TestHost, then checks how several analyses see
 * them: a single export driver, a bulk driver, a reference-extraction driver, the
 * missing-references paging facade, the binder facade and the core-type mapping. The objects are a
 * group type, a group, the Docs folder, a rules folder with two rules, an application and a
 * deleted folder. createObjects stores their ids and uuids in static fields that the tests only
 * read, so the tests must not change those objects. Each call to analyseApplication runs a fresh
 * ExportAnalysisDriver from the application. Graphs are compared as sets of "from uuid>to uuid"
 * strings.
 */
package com.torneno.ix;

import static com.torneno.core.expr.portable.Type.APPLICATION;
import static com.torneno.core.expr.portable.Type.CONTENT_FREEFORM_RULE;
import static com.torneno.core.expr.portable.Type.DOCUMENT;
import static com.torneno.core.expr.portable.Type.FOLDER;
import static com.torneno.core.expr.portable.Type.GROUP;
import static com.torneno.core.expr.portable.Type.GROUP_TYPE;
import static com.torneno.core.expr.portable.Type.RULE_FOLDER;
import static com.torneno.core.expr.portable.Type.TEMPO_REPORT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ag.ExtendedGroupServiceImpl;
import com.torneno.applications.adapter.ApplicationAssociatedObject;
import com.torneno.applications.adapter.ApplicationPagingConfig;
import com.torneno.applications.adapter.ApplicationPagingResult;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.host.TestHost;
import com.torneno.ix.binding.AbstractBinder;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.data.ObjectData;
import com.torneno.ix.diagnostics.PackageObjectDiagnostic;
import com.torneno.ix.graph.Edge;
import com.torneno.ix.graph.Graph;
import com.torneno.ix.graph.Vertex;
import com.torneno.record.domain.RecordType;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationServiceImpl;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentServiceImpl;
import com.torneno.suiteapi.content.Folder;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.personalization.GroupTypeServiceImpl;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.GroupRef;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.TaskReportServiceImpl;
import com.torneno.uicontainer.service.UiContainerService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dependency analysis on one host: a group type, a group of it, a folder whose readers name that group and a group that
 * does not exist, a rule calling another rule in a rules folder, and an application holding the group, the calling rule
 * and a folder deleted since.
 */
class DependencyAnalysisTest {
  /**
   * The Administrator user's id and uuid are both this name, as the omitted-system map in the
   * first test shows; it becomes a vertex because the application and the outer rule both refer to
   * it.
   */
  private static final String ADMIN = "Administrator";
  /**
   * Every type in Type.ALL_TYPES, kept in that order and read-only, is passed to the bulk and
   * extraction drivers as the types they handle.
   */
  private static final Set<Type<?, ?, ?>> ALL = Collections.unmodifiableSet(new LinkedHashSet<>(Type.ALL_TYPES));

  private static TestHost host;
  private static Long groupType, group, docs, rules, inner, outer, deleted, app;
  private static String groupTypeUuid, groupUuid, docsUuid, rulesUuid, innerUuid, outerUuid, deletedUuid, appUuid;

  @BeforeAll
  static void createObjects() throws Exception {
    // The host must run before any host.bean call, and close() stops it after the last test.
    host = TestHost.start();
    GroupType type = new GroupType();
    type.setGroupTypeName("Team");
    groupType = host.bean(GroupTypeServiceImpl.class).createGroupType(type);
    Group g = new Group();
    g.setGroupName("Editors");
    g.setGroupTypeId(groupType);
    g.setParentId(Group.NULL_PARENT_ID);
    ExtendedGroupServiceImpl groups = host.bean(ExtendedGroupServiceImpl.class);
    group = groups.createGroup(g);
    groupUuid = groups.getUuid(group);
    // The group service gives the group's uuid, but the group type's uuid has to come from the
    // binder facade.
    groupTypeUuid = host.bean(BinderFacade.class).getUuidFromId(Type.GROUP_TYPE, groupType);

    ContentServiceImpl cs = host.bean(ContentServiceImpl.class);
    docs = cs.create(folder(new KnowledgeFolder(), "Docs", ContentConstants.KNOWLEDGE_ROOT), ContentConstants.UNIQUE_NONE);
    ContentRoleMap readers = new ContentRoleMap();
    // The readers role lists no user names and two group ids: the real group and 999, which no
    // group has; the bulk test relies on 999 ending up unresolved.
    readers.setRoles(new Role[] {new Role("readers", new String[0], new Long[] {group, 999L})});
    cs.setRoleMap(docs, readers, true);
    rules = cs.create(folder(new RulesFolder(), "Rules", ContentConstants.KNOWLEDGE_ROOT), ContentConstants.UNIQUE_NONE);
    // rule() sets the parent to the static rules field, so the rules folder must be created before
    // either rule.
    inner = cs.create(rule("inner", "1 + 1"), ContentConstants.UNIQUE_NONE);
    // The rule!inner() call in this definition is the only thing that gives the outer>inner edge.
    outer = cs.create(rule("outer", "rule!inner() + 2"), ContentConstants.UNIQUE_NONE);
    deleted = cs.create(folder(new KnowledgeFolder(), "Old", ContentConstants.KNOWLEDGE_ROOT), ContentConstants.UNIQUE_NONE);
    docsUuid = uuid(docs);
    rulesUuid = uuid(rules);
    innerUuid = uuid(inner);
    outerUuid = uuid(outer);
    deletedUuid = uuid(deleted);

    Application application = new Application();
    application.setName("App");
    // The application holds the group, the outer rule and the soon-deleted folder, but not inner,
    // the rules folder, Docs or the group type; the analyses must reach those through references.
    GlobalIdMap held = new GlobalIdMap();
    held.get(Type.GROUP).add(groupUuid);
    held.get(Type.CONTENT).addAll(Arrays.asList(outerUuid, deletedUuid));
    application.getAssociatedObjects().setGlobalIdMap(held);
    ApplicationServiceImpl applications = host.bean(ApplicationServiceImpl.class);
    app = applications.create(application);
    appUuid = applications.getUuid(app);
    // The folder is deleted last, after its uuid has been read and the application created holding
    // it, so the application keeps a reference that no longer binds.
    cs.delete(deleted, false);
  }

  @AfterAll
  static void close() {
    host.close();
  }

  /**
   * The generic return hands back the same subtype, so KnowledgeFolder and RulesFolder can both go
   * straight to cs.create.
   */
  private static <F extends Folder> F folder(F folder, String name, Long parent) {
    folder.setName(name);
    folder.setParent(parent);
    return folder;
  }

  /**
   * This reads the static rules field, so it gives a rule with a null parent if called before the
   * rules folder exists.
   */
  private static FreeformRule rule(String name, String definition) {
    FreeformRule rule = new FreeformRule();
    rule.setName(name);
    rule.setParent(rules);
    rule.setDefinition(definition);
    return rule;
  }

  private static String uuid(Long contentId) throws Exception {
    return host.bean(ContentServiceImpl.class).getVersion(contentId, ContentConstants.VERSION_CURRENT).getUuid();
  }

  /**
   * The driver is seeded with only the application id in its remaining map, and runTransport walks
   * out from there; it is returned after the run so callers can build the graph or read what was
   * omitted.
   */
  private static ExportAnalysisDriver analyseApplication() throws Exception {
    ExportAnalysisDriver driver = new ExportAnalysisDriver(host.sc());
    driver.getRemaining().get(Type.APPLICATION).add(app);
    driver.runTransport();
    return driver;
  }

  /** The edges as "from uuid > to uuid". */
  private static Set<String> edges(Graph graph) {
    // Turning edges into strings lets the sets compare by uuids alone; two edges with the same
    // endpoints collapse into one string.
    return graph.getEdges().stream().map(e -> e.getFrom().getId().getUuid() + ">" + e.getTo().getId().getUuid())
        .collect(Collectors.toSet());
  }

  private static Set<Object> vertexUuids(Graph graph) {
    return graph.getVertices().stream().map(v -> v.getId().getUuid()).collect(Collectors.toSet());
  }

  /**
   * This returns the breadcrumbs of the first edge matching both uuids, or fails the test with the
   * whole graph in the message when none match.
   */
  private static String breadcrumbs(Graph graph, String from, String to) {
    for (Edge e : graph.getEdges()) {
      if (e.getFrom().getId().getUuid().equals(from) && e.getTo().getId().getUuid().equals(to)) {
        return e.getMd().getBreadcrumbs().toString();
      }
    }
    throw new AssertionError("no edge " + from + ">" + to + " in " + graph);
  }

  private static Set<String> set(String... values) {
    return new HashSet<>(Arrays.asList(values));
  }

  /** What the application needs: the objects it holds (not the deleted folder), and what those refer to. */
  private static final Set<String> applicationEdges() {
    // There are seven edges. The application reaches what it holds and the Administrator, the
    // group reaches its type, and outer reaches inner, its parent rules folder and the
    // Administrator. There is no edge to the deleted folder or to Docs. A new mutable set is built
    // on every call, so a caller may remove from it.
    return set(appUuid + ">" + groupUuid, appUuid + ">" + outerUuid, appUuid + ">" + ADMIN, groupUuid + ">" + groupTypeUuid,
        outerUuid + ">" + innerUuid, outerUuid + ">" + rulesUuid, outerUuid + ">" + ADMIN);
  }

  @Test
  void exportAnalysisReachesWhatTheApplicationNeedsAndOmitsWhatWasNotAsked() throws Exception {
    ExportAnalysisDriver driver = analyseApplication();
    // Failures are printed in the assertion message, so a failed object shows up directly.
    assertTrue(driver.getFailed().isEmpty(), driver.getFailed().toString());
    Graph graph = driver.buildGraph();
    assertEquals(applicationEdges(), edges(graph));
    // The seven vertices are exactly the endpoints of the seven expected edges, so nothing
    // unreferenced is added.
    assertEquals(new HashSet<Object>(Arrays.asList(appUuid, groupUuid, groupTypeUuid, outerUuid, innerUuid,
        rulesUuid, ADMIN)), vertexUuids(graph));
    Vertex appVertex = graph.getVertices().stream().filter(v -> appUuid.equals(v.getId().getUuid())).findFirst().get();
    // Besides its uuid, the application vertex carries its datatype id and numeric id.
    assertEquals(Arrays.asList(AppianTypeLong.APPLICATION, app), Arrays.asList(appVertex.getId().getTypeId(), appVertex.getId().getId()));

    // the application pulls in the objects it holds; what they refer to is referenced, not exported
    assertEquals(Collections.singletonMap(app, appUuid), driver.getTransported().get(Type.APPLICATION));
    assertEquals(Collections.singletonMap(group, groupUuid), driver.getTransported().get(Type.GROUP));
    // Only the held objects that still exist are transported; the deleted folder is absent from
    // the content map even though the application lists it.
    assertEquals(Collections.singletonMap(outer, outerUuid), driver.getTransported().get(Type.CONTENT));
    LocalBindingMap omitted = driver.getOmitted(false);
    assertEquals(map(groupType, groupTypeUuid), omitted.get(Type.GROUP_TYPE));
    assertEquals(map(inner, innerUuid, rules, rulesUuid), omitted.get(Type.CONTENT));
    // size counts entries across all types: one group type plus two content items gives 3.
    assertEquals(3, omitted.size(), omitted.toString()); // nothing else: the Administrator is a system object
    // The Administrator shows up only in the map returned by getOmitted(true), which is kept apart
    // from the three ordinary omissions above.
    assertEquals(Collections.singletonMap(ADMIN, ADMIN), driver.getOmitted(true).get(Type.USER));
  }

  @Test
  void bulkAnalysisGivesTheSameEdgesWithBreadcrumbsAndLeavesOutIdsThatDoNotBind() throws Exception {
    BulkExportAnalysisDriver bulk = new BulkExportAnalysisDriver(host.sc(), AbstractBinder.CacheConfig.NONE, false, ALL);
    bulk.getRemaining().get(Type.APPLICATION).add(app);
    bulk.runTransport();
    Graph graph = bulk.buildGraphWithValidReferencesOnlyWithStringUuids(false);
    // The bulk driver must produce the same edge strings as a fresh single-object analysis of the
    // same application.
    assertEquals(edges(analyseApplication().buildGraph()), edges(graph));
    assertEquals("[appAssociatedObjects]", breadcrumbs(graph, appUuid, groupUuid));
    // A breadcrumb lists the steps inside the referring object's data that lead to the reference;
    // for outer to inner they end at the rule definition.
    assertEquals("[SKIP, SKIP, rulesFreeformRuleDefinition]", breadcrumbs(graph, outerUuid, innerUuid));
    // the bulk graph knows each object's own datatype
    Map<Object, Long> typeIds = graph.getVertices().stream().collect(Collectors.toMap(v -> v.getId().getUuid(), v -> v.getId().getTypeId()));
    assertEquals(Arrays.asList(AppianTypeLong.CONTENT_FREEFORM_RULE, AppianTypeLong.RULE_FOLDER, AppianTypeLong.GROUP_TYPE),
        Arrays.asList(typeIds.get(innerUuid), typeIds.get(rulesUuid), typeIds.get(groupTypeUuid)));

    // the readers of Docs name a group that does not exist: deferred, then unresolved and left out, the folder not failed
    bulk = new BulkExportAnalysisDriver(host.sc(), AbstractBinder.CacheConfig.NONE, false, ALL);
    bulk.getRemaining().get(Type.CONTENT).add(docs);
    bulk.runTransport();
    assertTrue(bulk.getFailed().isEmpty(), bulk.getFailed().toString());
    // Id 999 lands in the unresolved map while the real group resolves, and getFailed stays empty,
    // so one bad reader does not fail the folder.
    assertEquals(Collections.singleton(999L), bulk.getUnresolved().get(Type.GROUP));
    assertEquals(Collections.singletonMap(group, groupUuid), bulk.getResolved().get(Type.GROUP));
    // Docs has two edges, to the group and to its parent, whose uuid is the string
    // SYSTEM_KNOWLEDGE_ROOT; there is no edge for 999.
    assertEquals(set(docsUuid + ">" + groupUuid, docsUuid + ">SYSTEM_KNOWLEDGE_ROOT"),
        edges(bulk.buildGraphWithValidReferencesOnlyWithStringUuids(false)));
  }

  @Test
  void extractedReferencesToObjectsThatNoLongerExistAreLeftOutOfTheValidOnlyGraph() throws Exception {
    // The application is given as an already described target object, while outer is only queued
    // in remaining; the VALID_ONLY cache config is used here.
    ExtractReferencesDriver driver = new ExtractReferencesDriver(host.sc(), AbstractBinder.CacheConfig.VALID_ONLY, ALL);
    driver.addTargetObjects(objectData(Type.APPLICATION, app, appUuid, AppianTypeLong.APPLICATION));
    driver.getRemaining().get(Type.CONTENT).add(outer);
    driver.runTransport();
    assertTrue(driver.getFailed().isEmpty(), driver.getFailed().toString());
    Graph graph = driver.buildGraphWithValidReferencesOnlyWithStringUuids(false);
    Set<String> expected = applicationEdges();
    // Only the application and outer are walked as sources here, so the group's edge to its type
    // is never made.
    expected.remove(groupUuid + ">" + groupTypeUuid); // the group is not a target object here
    assertEquals(expected, edges(graph));
    // Unlike the bulk path for the same edge, this breadcrumb ends with an expressionLineNumber
    // step.
    assertEquals("[SKIP, SKIP, rulesFreeformRuleDefinition, expressionLineNumber[1]]", breadcrumbs(graph, outerUuid, innerUuid));
    // the application's reference to the deleted folder was extracted, but is in no edge
    List<Object> referenced = driver.getReferencesList().stream().map(r -> r.toUuid).collect(Collectors.toList());
    assertTrue(referenced.contains(deletedUuid), referenced.toString());
    assertTrue(vertexUuids(graph).stream().noneMatch(deletedUuid::equals));
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Collection<ObjectData<Haul<Object, Object>, Object, Object, Object, Object>> objectData(Type<?, ?, ?> type,
      Object id, Object uuid, Long datatypeId) {
    // The raw cast makes a single ObjectData fit addTargetObjects' generic parameter; the last two
    // constructor arguments are left null.
    return (Collection) Collections.singletonList(new ObjectData(type, id, uuid, datatypeId, null, null));
  }

  @Test
  void missingReferencesArePagedByTheAdaptersOfTheirTypes() throws Exception {
    MissingReferencesFacade facade = new MissingReferencesFacade();
    int[] types = facade.getMissingReferencesTypes();
    TypeService ts = ServiceLocator.getTypeService(host.sc());
    // The record type's datatype id must be the last entry of the supported type ids.
    assertEquals(ts.getTypeByQualifiedName(RecordType.QNAME).getId().intValue(), types[types.length - 1]);

    // These omitted ids are the group type, inner and the rules folder, as the first test shows.
    LocalIdMap omitted = analyseApplication().getOmitted(false).getLocalIdMap();
    ApplicationPagingResult<ApplicationAssociatedObject> all =
        facade.getAppianObjectsPage(omitted, types, new ApplicationPagingConfig(0, -1), host.sc());
    assertEquals(3, all.getTotalLength());
    assertEquals(set("Team", "Rules", "inner"), all.getResults().stream().map(ApplicationAssociatedObject::getName).collect(Collectors.toSet()));
    // a page runs on from the content adapter's objects into the group adapter's
    ApplicationPagingResult<ApplicationAssociatedObject> page = facade.getAppianObjectsPage(omitted, types, new ApplicationPagingConfig(1, 2), host.sc());
    // The full order runs through the content adapter's Rules and inner and then the group
    // adapter's Team; starting at index 1 with size 2 gives inner and Team, while the total stays
    // 3.
    assertEquals(Arrays.asList("inner", "Team"), page.getResults().stream().map(ApplicationAssociatedObject::getName).collect(Collectors.toList()));
    assertEquals(3, page.getTotalLength());
    // only the freeform rules among the omitted content
    ApplicationPagingResult<ApplicationAssociatedObject> rulesOnly = facade.getAppianObjectsPage(omitted,
        new int[] {AppianTypeLong.CONTENT_FREEFORM_RULE.intValue()}, new ApplicationPagingConfig(0, 10), host.sc());
    assertEquals(Collections.singletonList("inner"), rulesOnly.getResults().stream().map(ApplicationAssociatedObject::getName).collect(Collectors.toList()));
  }

  @Test
  void binderFacadeTurnsIdsIntoUuidsAndBack() throws Exception {
    // The facade is looked up by bean name through the application context holder rather than
    // through host.bean.
    BinderFacade facade = ApplicationContextHolder.getBean("binderFacade", BinderFacade.class);
    assertEquals(groupUuid, facade.getUuidFromId(Type.GROUP, group));
    assertEquals(group, facade.getIdFromUuid(Type.GROUP, groupUuid));
    assertEquals(outerUuid, facade.getUuidFromId(new TypedValue(AppianTypeLong.CONTENT_FREEFORM_RULE, outer)));
    assertEquals(groupType, facade.getIdFromUuid(new TypedValue(AppianTypeLong.GROUP_TYPE, groupTypeUuid)));

    // in bulk, what does not bind is left out
    assertEquals(Collections.singletonMap(group, groupUuid), facade.getBindingsForIds(Type.GROUP, Arrays.asList(group, 999L)));
    assertEquals(Collections.singleton(group), facade.getIdsFromUuids(Type.GROUP, Arrays.asList(groupUuid, "no-such-uuid")));
    // Three ids go in and two uuids come out, in the order of the ids that still bind; the deleted
    // folder is skipped.
    assertArrayEquals(new String[] {innerUuid, outerUuid}, facade.getUuidsFromIds(Type.CONTENT, new Long[] {inner, deleted, outer}));
    LocalIdMap ids = new LocalIdMap();
    ids.get(Type.GROUP_TYPE).add(groupType);
    ids.get(Type.CONTENT).add(docs);
    // The map form binds each type's ids separately and returns a binding map with one entry per
    // type.
    LocalBindingMap bound = facade.getBindingsForIds(ids);
    assertEquals(Arrays.asList(map(groupType, groupTypeUuid), map(docs, docsUuid)),
        Arrays.asList(bound.get(Type.GROUP_TYPE), bound.get(Type.CONTENT)));

    GroupRef known = new GroupRef(group);
    // The result is keyed by the very ref objects passed in, so the unknown ref is simply not a
    // key; each value is a ref that carries the uuid.
    IdentityHashMap<GroupRef, GroupRef> withUuids = facade.bindRefIdsToUuids(Arrays.asList(known, new GroupRef(999L)));
    assertEquals(Collections.singleton(known), withUuids.keySet());
    assertEquals(groupUuid, withUuids.get(known).getUuid());
    // build(null, uuid) gives a ref holding only a uuid, which bindRefUuidsToIds then fills with
    // the id.
    GroupRef byUuid = new GroupRef().build(null, groupUuid);
    GroupRef unknown = new GroupRef().build(null, "no-such-uuid");
    IdentityHashMap<GroupRef, GroupRef> withIds = facade.bindRefUuidsToIds(Arrays.asList(byUuid, unknown));
    assertEquals(Collections.singleton(byUuid), withIds.keySet());
    assertEquals(group, withIds.get(byUuid).getId());
  }

  @Test
  void anUnknownUuidOrIdEndsInUnresolvedException() {
    BinderFacade facade = host.bean(BinderFacade.class);
    UnresolvedException e = assertThrows(UnresolvedException.class, () -> facade.getIdFromUuid(Type.GROUP, "no-such-uuid"));
    // The message names the type in words and quotes the uuid that was not found.
    assertTrue(e.getMessage().contains("The group \"no-such-uuid\" could not be found."), e.getMessage());
    assertThrows(UnresolvedException.class, () -> facade.getUuidFromId(Type.CONTENT, deleted));
    // The deleted folder fails in both directions, by plain id and by a typed uuid.
    assertThrows(UnresolvedException.class, () -> facade.getIdFromUuid(new TypedValue(AppianTypeLong.CONTENT_FOLDER, deletedUuid)));
  }

  @Test
  void coreTypesOfPackageAndTargetObjects() throws Exception {
    CoreTypeIxTypeMapping mapping = new CoreTypeIxTypeMapping(host.bean(UiContainerService.class), host.bean(LegacyServiceProvider.class));
    // A content id maps to the core type of what it actually is: freeform rule, rule folder or
    // plain folder.
    assertEquals(CONTENT_FREEFORM_RULE, mapping.getCoreType(Type.CONTENT, outer));
    assertEquals(RULE_FOLDER, mapping.getCoreType(Type.CONTENT, rules));
    assertEquals(FOLDER, mapping.getCoreType(Type.CONTENT, docs));
    assertEquals(GROUP, mapping.getCoreType(Type.GROUP, group));
    // A deleted content id gives null rather than throwing.
    assertNull(mapping.getCoreType(Type.CONTENT, deleted));
    assertEquals(DOCUMENT, mapping.getContentCoreType(Document.class));

    // the objects of an analysis, as its diagnostics name them
    Map<Type<?, ?, ?>, com.torneno.core.expr.portable.Type> byType = new HashMap<>();
    // One entry is kept per ix type, so a later item overwrites an earlier one of the same type;
    // only the application and the group, each transported once, are checked.
    for (PackageObjectDiagnostic d : analyseApplication().getDiagnostics().getPackageItems()) {
      byType.put(d.getObject().getType(), mapping.getCoreType(d.getObject()));
    }
    assertEquals(APPLICATION, byType.get(Type.APPLICATION));
    assertEquals(GROUP, byType.get(Type.GROUP));

    assertEquals(Type.CONTENT, mapping.getIxType(CONTENT_FREEFORM_RULE, outer));
    assertEquals(Type.GROUP_TYPE, mapping.getIxType(GROUP_TYPE, groupType));
    // A real task report is created so that getIxType is given an existing id.
    Long taskReport = host.bean(TaskReportServiceImpl.class).create(new UiContainer());
    assertEquals(Type.TASK_REPORT, mapping.getIxType(TEMPO_REPORT, taskReport));
    // An id that names no such object gives null.
    assertNull(mapping.getIxType(com.torneno.core.expr.portable.Type.getType(UiContainer.QNAME), 999L));
  }

  /** A map of the keys and values given in turn. */
  private static Map<Object, Object> map(Object... keysAndValues) {
    Map<Object, Object> map = new HashMap<>();
    // The arguments must come in key, value pairs; with an odd count, reading the last key's value
    // indexes past the end of the array and throws.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }
}

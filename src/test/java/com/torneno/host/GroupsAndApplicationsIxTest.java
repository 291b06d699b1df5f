/*
 * Builds one host with users, a group type, groups with members, admins, a rule set and a home
 * page, plus an application that ties them together. It then exports that application and, after a
 * change to the group type and one group, exports that group alone. Each test starts a fresh
 * second host seeded with objects of its own, imports a package, and finds the imported objects
 * through uuid lookups to check that every reference now holds the second host's ids. The static
 * fields written by the @BeforeAll setup carry the uuids the tests look objects up by, so the
 * setup must finish before any test runs.
 */
package com.torneno.host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ag.ExtendedGroupServiceImpl;
import com.torneno.ag.GroupAndDirectReferences;
import com.torneno.ag.GroupRoleMap;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.security.SecurityConstants;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationRoleMap;
import com.torneno.suiteapi.applications.ApplicationServiceImpl;
import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.personalization.Attribute;
import com.torneno.suiteapi.personalization.Expression;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.personalization.GroupTypeServiceImpl;
import com.torneno.suiteapi.personalization.RuleSet;
import com.torneno.suiteapi.portal.Page;
import com.torneno.suiteapi.portal.PageNavigationServiceImpl;
import com.torneno.suiteapi.portal.PageServiceImpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Groups, group types and applications go out of one host into a package and come back into a fresh one, every
 * reference bound again by uuid; users are bound by username. Host A is built once: the package of an application
 * whose associated objects are a group type, three groups and a group's home page, then a package of one group after
 * its type changed.
 */
class GroupsAndApplicationsIxTest {
  /**
   * Static so that the static setup and every test share one directory; the packages the setup
   * writes there stay readable by all tests in the class.
   */
  @TempDir
  static Path dir;
  /**
   * Written once by the setup and only read by the tests; the second package holds Sales after a
   * floor attribute was added on host A.
   */
  static Path appPackage;
  static Path changedGroupPackage;
  /**
   * Uuids of host A's objects: ids differ on host B, so these are how the tests find the imported
   * objects there.
   */
  static String teamUuid;
  static String parentUuid;
  static String memberUuid;
  static String salesUuid;
  static String appUuid;
  static String homePageUuid;

  /**
   * Builds a group or group type attribute with the type code passed through as given; the tests'
   * expected strings show how each code used here is printed (Text, User, Group, Integer).
   */
  private static Attribute attribute(String name, int type, Object value) {
    Attribute a = new Attribute();
    a.setName(name);
    a.setType(type);
    a.setValue(value);
    return a;
  }

  /**
   * Creates a group with the admin user as creator and returns its new id; a null parentId gives a
   * group with no parent.
   */
  private static Long group(ExtendedGroupServiceImpl gs, String name, Long typeId, Long parentId, Attribute... attributes)
      throws Exception {
    Group g = new Group();
    g.setGroupName(name);
    g.setGroupTypeId(typeId);
    g.setParentId(parentId);
    g.setCreator(SecurityConstants.ADMIN_USERNAME);
    g.setAttributes(attributes);
    return gs.createGroup(g);
  }

  /**
   * Runs once before all tests; host A is closed at the end of the try block, so only the two
   * package files and the uuid fields outlive it.
   */
  @BeforeAll
  static void exportFromHostA() throws Exception {
    appPackage = dir.resolve("app.zip");
    changedGroupPackage = dir.resolve("sales.zip");
    // Host A knows alice and bob, whom the lead attribute, the member list, the admin role map and
    // the application readers all name.
    try (TestHost a = TestHost.startWith("ix.host.users", "alice,bob")) {
      GroupTypeServiceImpl gts = a.bean(GroupTypeServiceImpl.class);
      ExtendedGroupServiceImpl gs = a.bean(ExtendedGroupServiceImpl.class);
      GroupType team = new GroupType();
      team.setGroupTypeName("Team");
      // Team carries three attributes: a text one with default EU, and a user and a group
      // attribute with no default.
      Long teamId = gts.createGroupType(team);
      gts.addAttribute(teamId, attribute("region", 1, "EU"));
      gts.addAttribute(teamId, attribute("lead", 7, null));
      gts.addAttribute(teamId, attribute("coach", 8, null));
      Long parentId = group(gs, "Parent", teamId, null);
      Long memberId = group(gs, "Member", teamId, null);
      // Sales is a child of Parent and refers to it twice more, through its coach attribute (the
      // group id as an int) and through the admin map below; each reference must be rebound on
      // import, and host B's check expects coach to print B's parent id.
      Long salesId = group(gs, "Sales", teamId, parentId,
          attribute("region", 1, "NA"), attribute("lead", 7, "alice"), attribute("coach", 8, parentId.intValue()));
      // Sales gets a member user and a member group, both references the import has to resolve.
      gs.addMemberUsers(new String[] {"alice"}, salesId);
      gs.addMemberGroups(new Long[] {memberId}, salesId);
      // Admins of Sales are the user bob and the group Parent.
      GroupRoleMap admins = new GroupRoleMap();
      admins.setUsers(new String[] {"bob"});
      admins.setGroups(new Long[] {parentId});
      gs.setRoleMap(salesId, admins);
      // The rule set's expression points at the group type by id, another reference the import
      // must map to host B's type id.
      Expression byRegion = new Expression();
      byRegion.setEntityTypeId(teamId);
      byRegion.setAttributeName("region");
      byRegion.setOperator("=");
      byRegion.setValue("NA");
      RuleSet rule = new RuleSet();
      rule.setGroupId(salesId);
      rule.setExpressions(new Expression[] {byRegion});
      gs.updateRuleSetForGroup(rule);
      // A published page becomes Sales's home page, so the group's document refers to a page as
      // well.
      PageServiceImpl pages = a.bean(PageServiceImpl.class);
      Page home = new Page();
      home.setName("Home");
      home.setZoneCount(1);
      Long homeId = pages.createPage(home);
      pages.publishDraft(homeId);
      a.bean(PageNavigationServiceImpl.class).setHomePageForGroup(homeId, salesId);
      // Uuids are read only after all objects exist; on host B the ids will differ and the uuids
      // will not.
      homePageUuid = pages.getPage(homeId).getUuid();
      teamUuid = gts.getUuid(teamId);
      parentUuid = gs.getUuid(parentId);
      memberUuid = gs.getUuid(memberId);
      salesUuid = gs.getUuid(salesId);

      ApplicationServiceImpl as = a.bean(ApplicationServiceImpl.class);
      Application app = new Application();
      app.setName("Sales App");
      // Associated objects are named by uuid, not id: one group type, the three groups and the
      // page.
      GlobalIdMap associated = new GlobalIdMap();
      associated.get(Type.GROUP_TYPE).add(teamUuid);
      associated.get(Type.GROUP).addAll(Arrays.asList(salesUuid, parentUuid, memberUuid));
      associated.get(Type.PORTAL_PAGE).add(homePageUuid);
      app.getAssociatedObjects().setGlobalIdMap(associated);
      Long appId = as.create(app);
      appUuid = as.getUuid(appId);
      // The readers role gets both a user and the Parent group id, so the role map holds an id
      // that has to be rebound on import.
      ApplicationRoleMap roleMap = as.getRoleMap(appId);
      roleMap.getContentRoleMap().addReaders(new String[] {"alice"});
      role(roleMap, "readers").getGroupIds().add(parentId);
      as.setRoleMap(appId, roleMap);

      // Exporting only the application also takes in the objects it lists: the log counts six, the
      // application plus its five, matching the six entries the first test expects.
      LocalIdMap ids = new LocalIdMap();
      ids.get(Type.APPLICATION).add(appId);
      assertTrue(a.documentText(a.export(ids, appPackage).getLogDocument().getId()).startsWith("Successful (6):"));

      // Sales gets an attribute that its group type, as the package above carries it, does not have
      gts.addAttribute(teamId, attribute("floor", 2, null));
      // Sales is read again so the update keeps its current three attributes and appends floor
      // with value 3; the app package, written before this, carries a Team without floor.
      Group sales = gs.getGroup(salesId);
      List<Attribute> attributes = new ArrayList<>(Arrays.asList(sales.getAttributes()));
      attributes.add(attribute("floor", 2, 3));
      sales.setAttributes(attributes.toArray(new Attribute[0]));
      gs.updateGroup(sales);
      // Only Sales goes into the second package; the failing-update test imports it on top of the
      // app package.
      LocalIdMap salesOnly = new LocalIdMap();
      salesOnly.get(Type.GROUP).add(salesId);
      a.export(salesOnly, changedGroupPackage);
    }
  }

  /**
   * Returns the first content role with the given name; get() throws when none matches, which
   * fails the calling test.
   */
  private static ContentRole role(ApplicationRoleMap roleMap, String name) {
    return Arrays.stream(roleMap.getContentRoleMap().getRoles()).filter(r -> name.equals(r.getName())).findFirst().get();
  }

  /** Host B: the users named, and a group type, three groups and a page of its own (imported objects get other ids). */
  private static TestHost hostB(String... users) throws Exception {
    // Seeding a type and three groups first gives the imported Team and groups higher ids than
    // they had on host A, which the first test checks; the local page is created but not
    // published.
    TestHost b = TestHost.startWith("ix.host.users", String.join(",", users));
    GroupType other = new GroupType();
    other.setGroupTypeName("Other");
    Long otherId = b.bean(GroupTypeServiceImpl.class).createGroupType(other);
    for (String local : new String[] {"Local 1", "Local 2", "Local 3"}) {
      group(b.bean(ExtendedGroupServiceImpl.class), local, otherId, null);
    }
    Page page = new Page();
    page.setName("Local");
    b.bean(PageServiceImpl.class).createPage(page);
    return b;
  }

  /**
   * Imports the whole package through the host's import/export service and returns the result as
   * text, which the tests search for the created, updated and failed lists.
   */
  private static String importInto(TestHost host, Path zip) throws Exception {
    try (InputStream in = new FileInputStream(zip.toFile())) {
      return host.importExportService().importPackage(in).toString();
    }
  }

  /**
   * Lists a package's object entries sorted by name, leaving out META-INF/ entries, so two
   * packages compare as lists whatever their entry order.
   */
  private static List<String> objectEntries(Path zip) throws Exception {
    List<String> names = new ArrayList<>();
    try (ZipFile zipFile = new ZipFile(zip.toFile())) {
      for (ZipEntry entry : Collections.list(zipFile.entries())) {
        if (!entry.getName().startsWith("META-INF/")) {
          names.add(entry.getName());
        }
      }
    }
    Collections.sort(names);
    return names;
  }

  /**
   * Imports the app package twice: the first import must create everything (its updated list is
   * empty), the second must update everything (its created list is empty), and the counts
   * afterwards show no duplicates.
   */
  @Test
  void roundTripBindsEveryReferenceToTheTargetsIdsAndASecondImportUpdates() throws Exception {
    // One entry per object, under its type's folder and named by its uuid; sorted the same way
    // objectEntries sorts.
    List<String> expected = new ArrayList<>(Arrays.asList("application/" + appUuid + ".xml", "group/" + memberUuid + ".xml",
        "group/" + parentUuid + ".xml", "group/" + salesUuid + ".xml", "groupType/" + teamUuid + ".xml",
        "page/" + homePageUuid + ".xml"));
    Collections.sort(expected);
    assertEquals(expected, objectEntries(appPackage));

    // Host B knows alice and bob, so every user reference in the package resolves.
    try (TestHost b = hostB("alice", "bob")) {
      String first = importInto(b, appPackage);
      assertTrue(first.contains("failed []") && first.contains("updated []"), first);
      String second = importInto(b, appPackage);
      assertTrue(second.contains("failed []") && second.contains("created []"), second);

      GroupTypeServiceImpl gts = b.bean(GroupTypeServiceImpl.class);
      ExtendedGroupServiceImpl gs = b.bean(ExtendedGroupServiceImpl.class);
      // Two group types, host B's Other and the imported Team, despite two imports; likewise six
      // groups, three local and three imported.
      assertEquals(2, gts.getIds().size());
      assertEquals(6, gs.getTrackedGroups(null, 10).getAvailableItems());
      Long teamId = gts.getId(teamUuid);
      Long parentId = gs.getId(parentUuid);
      Long memberId = gs.getId(memberUuid);
      Long salesId = gs.getId(salesUuid);
      // new ids: on A the group type had id 1 and the groups 1 to 3
      assertTrue(teamId == 2L && Math.min(parentId, Math.min(memberId, salesId)) > 3,
          teamId + " " + parentId + " " + memberId + " " + salesId);

      // Team keeps its text default; its user and group attributes still have no value.
      assertEquals("[region(Text)=EU, lead(User)=null, coach(Group)=null]",
          Arrays.toString(gts.getGroupType(teamId).getAttributes()));
      // Every reference on Sales now resolves to host B's ids: the type, the parent, the coach
      // value, member and admin groups, and the rule set expression's entity type.
      GroupAndDirectReferences sales = gs.getGroupAndDirectReferences(salesId);
      assertEquals(teamId, sales.getGroup().getGroupTypeId());
      assertEquals(parentId, sales.getGroup().getParentId());
      assertEquals("[region(Text)=NA, lead(User)=alice, coach(Group)=" + parentId + "]",
          Arrays.toString(sales.getGroup().getAttributes()));
      assertArrayEquals(new Long[] {memberId}, sales.getMemberGroupIds());
      assertArrayEquals(new Long[] {parentId}, sales.getAdminGroupIds());
      assertArrayEquals(new String[] {"bob"}, gs.getDirectAdminUsernames(salesId));
      assertEquals(teamId, sales.getRuleSet().getExpressions()[0].getEntityTypeId());
      assertEquals(teamId, gs.getGroup(parentId).getGroupTypeId());
      // The home page is reached through the group on host B and checked by uuid, since the test
      // does not know its id there.
      Long homeId = b.bean(PageNavigationServiceImpl.class).getHomePageForGroup(salesId).getId();
      assertEquals(homePageUuid, b.bean(PageServiceImpl.class).getPage(homeId).getUuid());

      // The application's associated objects stay uuids and so match host A's; its readers role,
      // which holds a group id, is rebound to host B's parent id.
      ApplicationServiceImpl as = b.bean(ApplicationServiceImpl.class);
      Long appId = as.getId(appUuid);
      Application app = as.getApplication(appId);
      assertEquals(Collections.singleton(teamUuid), app.getObjectsByType(Type.GROUP_TYPE));
      assertEquals(new HashSet<>(Arrays.asList(salesUuid, parentUuid, memberUuid)), app.getObjectsByType(Type.GROUP));
      ContentRole readers = role(as.getRoleMap(appId), "readers");
      assertEquals(Collections.singleton("alice"), readers.getUsernames());
      assertEquals(Collections.singleton(parentId), readers.getGroupIds());
      // The second import updated the application instead of adding one, so exactly one exists.
      assertEquals(1, as.getApplicationsPaging(0, -1, null, null, false).getResults().length);
    }
  }

  /**
   * Imports the app package so Team exists on host B with three attributes, then the Sales package
   * whose Sales has four; the update is refused and Sales keeps the three attributes from the
   * first import.
   */
  @Test
  void aGroupWithAnAttributeItsGroupTypeLacksFailsToUpdate() throws Exception {
    try (TestHost b = hostB("alice", "bob")) {
      importInto(b, appPackage);
      String result = importInto(b, changedGroupPackage);
      ExtendedGroupServiceImpl gs = b.bean(ExtendedGroupServiceImpl.class);
      // The failed entry names Sales with id null, while the message inside gives the id Sales
      // already has on host B and the four attributes the package's Sales carries.
      assertTrue(result.contains("failed [Sales [type 5, id null, uuid " + salesUuid + "]: The group \"" + salesUuid
          + "\" (id " + gs.getId(salesUuid) + ") could not be updated: The group attributes \"region\" (Text), "
          + "\"lead\" (User), \"coach\" (Group), \"floor\" (Integer) do not match"), result);
      assertTrue(result.contains("(IX_MISMATCHED_GROUP_ATTRIBUTE)"), result);
      assertEquals(3, gs.getGroup(gs.getId(salesUuid)).getAttributes().length);
    }
  }

  /**
   * Copies the app package entry by entry, adding a member user to Sales's members element, then
   * checks that the import fails Sales and does not create it.
   */
  @Test
  void aMemberWhoIsNoUserOfTheTargetIsAnUnresolvedReferenceNamedByItsPath() throws Exception {
    // a package that names a member user (as packages of earlier versions do): carol is no user of host B
    Path withCarol = dir.resolve("carol.zip");
    try (ZipFile in = new ZipFile(appPackage.toFile());
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(withCarol.toFile()))) {
      for (ZipEntry entry : Collections.list(in.entries())) {
        // Each entry is read fully and written again under its name; only Sales's entry changes,
        // by plain text replacement of its members start tag, and putNextEntry closes the entry
        // before it.
        byte[] bytes = in.getInputStream(entry).readAllBytes();
        if (entry.getName().equals("group/" + salesUuid + ".xml")) {
          bytes = new String(bytes, "UTF-8").replace("<members>", "<members><userUuid>carol</userUuid>").getBytes("UTF-8");
        }
        out.putNextEntry(new ZipEntry(entry.getName()));
        out.write(bytes);
      }
    }
    try (TestHost b = hostB("alice", "bob")) {
      String result = importInto(b, withCarol);
      assertTrue(result.contains("failed [Sales [type 5, id null, uuid " + salesUuid + "]: "), result);
      // The unresolved reference is reported with its path in the group document, here members.
      assertTrue(result.contains("The referenced user \"carol\" could not be found (referenced at: members)"), result);
      // A failing object is not created at all, so Sales has no id on host B.
      assertNull(b.bean(ExtendedGroupServiceImpl.class).getId(salesUuid));
    }
  }
}

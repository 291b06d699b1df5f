/*
 * Exports a page with its portlets, a forum and a feed, plus the group their role maps name, its
 * type and the folder a portlet points at. It imports them into a second host whose own objects
 * shift the ids, checks each reference by id, and a second import restores state changed in
 * between. Other tests show a portlet type with no import/export helper losing its parameters on
 * export and on import, and role maps naming a group found in neither package nor host failing
 * their object until the host gets a group with that uuid. Helpers create each kind of object on a
 * given host, edit package entries in place and collect group ids from role maps.
 */
package com.torneno.host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ag.ExtendedGroupServiceImpl;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentServiceImpl;
import com.torneno.suiteapi.forums.DiscussionMetadataCoreServiceImpl;
import com.torneno.suiteapi.forums.Forum;
import com.torneno.suiteapi.forums.ForumsRoleMap;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.personalization.GroupTypeServiceImpl;
import com.torneno.suiteapi.portal.Page;
import com.torneno.suiteapi.portal.PageRoleMap;
import com.torneno.suiteapi.portal.PageService;
import com.torneno.suiteapi.portal.PageServiceImpl;
import com.torneno.suiteapi.portal.PortalRoleMap;
import com.torneno.suiteapi.portal.Portlet;
import com.torneno.suiteapi.portal.PortletServiceImpl;
import com.torneno.tempo.rdbms.Feed;
import com.torneno.tempo.rdbms.FeedServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pages with their portlets, forums and feeds: export, import into a fresh host, re-import; portlets without ix helper; role maps
 * naming a group the importing host lacks. */
class PortalIxTest {
  /**
   * One random uuid per test run, given to host A's folder so host B can look the imported folder
   * up by it.
   */
  private static final String FOLDER_UUID = UUID.randomUUID().toString();

  @Test
  void pageWithPortletsForumAndFeedComeBackBoundToTheNewIdsAndAreUpdatedOnReimport(@TempDir Path dir) throws Exception {
    Path zip = dir.resolve("portal.zip");
    String groupUuid;
    String[] portletUuids;
    String pageUuid;
    String forumUuid;
    String feedUuid;
    // The folder portlet points at the folder by id and carries an extra resource file; it, the
    // page, the forum and the feed are all secured by the one group.
    try (TestHost a = TestHost.start()) {
      Long groupId = group(a, null);
      groupUuid = a.bean(ExtendedGroupServiceImpl.class).getUuid(groupId);
      Long folderId = folder(a, FOLDER_UUID);
      PortletServiceImpl portlets = a.bean(PortletServiceImpl.class);
      Long docs = portlet(a, "folder", "folderId", folderId);
      portlets.setExtraData(docs, Collections.singletonMap("resources", "banner.txt"));
      portlets.setResource(docs, "banner.txt", "hello".getBytes("UTF-8"));
      portlets.setRoleMapForPortlet(docs, withGroup(new PortalRoleMap(), groupId));
      Long links = portlet(a, "links", null, null);
      portletUuids = new String[] {portlets.getUuid(docs), portlets.getUuid(links)};
      PageServiceImpl pages = a.bean(PageServiceImpl.class);
      Long pageId = page(a, docs, links);
      pages.setRoleMapForPage(pageId, withGroup(new PageRoleMap(), groupId));
      pageUuid = pages.getUuid(pageId);
      Long forumId = forum(a, groupId);
      forumUuid = a.bean(DiscussionMetadataCoreServiceImpl.class).getForum(forumId).getUuid();
      Long feedId = feed(a, groupId);
      feedUuid = a.bean(FeedServiceImpl.class).getFeed(feedId).getUuid();

      // The export lists every object the page and its role maps reach, the group's type included,
      // so the package alone satisfies each reference.
      LocalIdMap ids = new LocalIdMap();
      ids.get(Type.PORTAL_PAGE).add(pageId);
      ids.get(Type.FORUM).add(forumId);
      ids.get(Type.TEMPO_FEED).add(feedId);
      ids.get(Type.GROUP_TYPE).add(a.bean(ExtendedGroupServiceImpl.class).getGroup(groupId).getGroupTypeId());
      ids.get(Type.GROUP).add(groupId);
      ids.get(Type.CONTENT).add(folderId);
      a.export(ids, zip);
    }

    try (TestHost b = TestHost.start()) {
      // objects of the host itself, so that the imported ones get other ids than they had
      group(b, null);
      folder(b, null);
      portlet(b, "links", null, null);
      String result = importPackage(b, zip);
      assertTrue(result.contains("failed []"), result);
      // The result names each object with its type code; only names and the empty failed list are
      // checked here.
      assertTrue(result.contains("Home [type 26"), result);
      assertTrue(result.contains("Docs [type 27") && result.contains("Links [type 27"), result);

      Long groupId = b.bean(ExtendedGroupServiceImpl.class).getId(groupUuid);
      Long folderId = b.bean(ContentServiceImpl.class).getIdByUuid(FOLDER_UUID);
      PortletServiceImpl portlets = b.bean(PortletServiceImpl.class);
      Long docs = portlets.getId(portletUuids[0]);
      Long links = portlets.getId(portletUuids[1]);
      // Expected ids on host B: the group and both portlets come after host B's own group and
      // portlet, and the folder gets id 4.
      assertEquals(Arrays.asList(2L, 4L, 2L, 3L), Arrays.asList(groupId, folderId, docs, links));
      PageServiceImpl pages = b.bean(PageServiceImpl.class);
      Long pageId = pages.getId(pageUuid);
      DiscussionMetadataCoreServiceImpl forums = b.bean(DiscussionMetadataCoreServiceImpl.class);
      Long forumId = forums.getIdByUuid(forumUuid);
      FeedServiceImpl feeds = b.bean(FeedServiceImpl.class);
      Long feedId = feeds.getIdsFromUuids(new String[] {feedUuid}).get(feedUuid);

      // The page comes back published with one portlet per zone, and the folder portlet's folderId
      // parameter now holds host B's folder id.
      Page page = pages.getPage(pageId);
      assertEquals(Page.STATE_PUBLISHED, page.getState());
      assertEquals(Arrays.asList(Arrays.asList(docs), Arrays.asList(links)), portletIds(page));
      assertEquals(folderId, portlets.getPortlet(docs).getParameters().get("folderId"));
      // Extra data and resource bytes travel in the package with the portlet.
      assertEquals(Collections.singletonMap("resources", "banner.txt"), portlets.getExtraData(docs));
      assertArrayEquals("hello".getBytes("UTF-8"), portlets.getResource(docs, "banner.txt"));
      // All four role maps name host B's id for the group.
      Set<Long> group = Collections.singleton(groupId);
      assertEquals(group, groupIds(pages.getRoleMapForPage(pageId)));
      assertEquals(group, groupIds(portlets.getRoleMapForPortlet(docs)));
      assertEquals(group, groupIds(forums.getRoleMapForForum(forumId)));
      assertEquals(group, groupIds(feeds.getFeedRoleMap(feedId)));

      // changed on the host, then the second import of the package brings the exported state back
      pages.removePortlet(pageId, links, PageService.DELETE_PORTLET);
      pages.setRoleMapForPage(pageId, new PageRoleMap());
      Forum forum = forums.getForum(forumId);
      forum.setName("Renamed");
      forums.updateForum(forum);
      feeds.setFeedRoleMap(feedId, Collections.emptySet());
      result = importPackage(b, zip);
      // The second import creates nothing: the page keeps its id and every changed value is back
      // as exported.
      assertTrue(result.contains("created []") && result.contains("failed []"), result);
      assertTrue(result.contains("Home [type 26, id " + pageId), result);
      assertEquals(Arrays.asList(Arrays.asList(docs), Arrays.asList(links)), portletIds(pages.getPage(pageId)));
      assertEquals(group, groupIds(pages.getRoleMapForPage(pageId)));
      assertEquals("Talk", forums.getForum(forumId).getName());
      assertEquals(group, groupIds(feeds.getFeedRoleMap(feedId)));
      assertEquals(folderId, portlets.getPortlet(docs).getParameters().get("folderId"));
    }
  }

  /**
   * Links portlets have no import/export helper: on export their parameters are cleared in the
   * package with a warning in the log, while host A's own portlet keeps them.
   */
  @Test
  void portletParametersOfATypeWithoutIxHelperAreClearedWithAWarning(@TempDir Path dir) throws Exception {
    Path zip = dir.resolve("portlets.zip");
    String uuid;
    try (TestHost a = TestHost.start()) {
      Long links = portlet(a, "links", "url", "http://example.com");
      Long docs = portlet(a, "folder", "rows", 10);
      uuid = a.bean(PortletServiceImpl.class).getUuid(docs);
      LocalIdMap ids = new LocalIdMap();
      ids.get(Type.PORTLET).addAll(Arrays.asList(links, docs));
      String log = a.documentText(a.export(ids, zip).getLogDocument().getId());
      assertTrue(log.contains("The parameters of the portlet type \"links\" were cleared because the type has no import/export "
          + "helper: {url=http://example.com} (IX_PORTLET_PARAMS_CLEARED_NO_HELPER)"), log);
      assertEquals("http://example.com", a.bean(PortletServiceImpl.class).getPortlet(links).getParameters().get("url"));
    }
    // the package comes from a server where "folder" portlets have a helper; here the type has none
    rewrite(zip, "portlet/" + uuid + ".xml", "<portletType>folder</portletType>", "<portletType>links</portletType>");
    // The docs entry now says links, so on host B its rows parameter goes through the same
    // clearing on import.
    try (TestHost b = TestHost.start()) {
      String result = importPackage(b, zip);
      // A fresh host gives the two portlets ids 1 and 2; the warning is read from the import log
      // whose id the result text gives.
      assertTrue(result.contains("created [Links [type 27, id 1") && result.contains("Docs [type 27, id 2"), result);
      String log = importLog(b, result);
      assertTrue(log.contains("The parameters of the portlet type \"links\" were cleared because the type has no import/export "
          + "helper: {rows=10} (IX_PORTLET_PARAMS_CLEARED_NO_HELPER)"), log);
      PortletServiceImpl portlets = b.bean(PortletServiceImpl.class);
      // The imported portlet ends up with an empty parameter map.
      assertEquals(Collections.emptyMap(), portlets.getPortlet(portlets.getId(uuid)).getParameters());
    }
  }

  /**
   * The package holds the forum and the feed but not the group securing them, so on a host without
   * that group neither is created.
   */
  @Test
  void roleMapNamingAGroupNeitherInThePackageNorInTheHostFailsTheObjectUntilTheHostHasTheGroup(@TempDir Path dir)
      throws Exception {
    Path zip = dir.resolve("security.zip");
    String groupUuid;
    try (TestHost a = TestHost.start()) {
      Long groupId = group(a, null);
      groupUuid = a.bean(ExtendedGroupServiceImpl.class).getUuid(groupId);
      LocalIdMap ids = new LocalIdMap();
      ids.get(Type.FORUM).add(forum(a, groupId));
      ids.get(Type.TEMPO_FEED).add(feed(a, groupId));
      a.export(ids, zip);
    }
    try (TestHost b = TestHost.start()) {
      String result = importPackage(b, zip);
      assertTrue(result.contains("created []"), result);
      assertTrue(result.contains("The forum \"") && result.contains("The tempoFeed \""), result);
      // Each failure names the role path where the group was referenced: the forum's participants
      // and the feed's tempo_feed_viewer.
      assertTrue(result.contains("could not be imported because of a missing reference: The referenced group \"" + groupUuid
          + "\" could not be found (referenced at: security.participants)"), result);
      assertTrue(result.contains("(referenced at: security.tempo_feed_viewer)"), result);

      // A group created with the exported uuid gives host B something to bind to; the second
      // import then creates both objects with id 1, and their role maps name host B's group id.
      Long groupId = group(b, groupUuid);
      result = importPackage(b, zip);
      assertTrue(result.contains("failed []") && result.contains("Talk [type 25, id 1") && result.contains("News [type 84, id 1"),
          result);
      assertEquals(Collections.singleton(groupId), groupIds(b.bean(DiscussionMetadataCoreServiceImpl.class).getRoleMapForForum(1L)));
      assertEquals(Collections.singleton(groupId), groupIds(b.bean(FeedServiceImpl.class).getFeedRoleMap(1L)));
    }
  }

  /**
   * Creates a new Team group type for each group; the uuid is passed as given, so a test can make
   * a group matching the uuid a package refers to.
   */
  private static Long group(TestHost host, String uuid) throws Exception {
    GroupType type = new GroupType();
    type.setGroupTypeName("Team");
    Group group = new Group();
    group.setUuid(uuid);
    group.setGroupName("Editors");
    group.setGroupTypeId(host.bean(GroupTypeServiceImpl.class).createGroupType(type));
    group.setParentId(Group.NULL_PARENT_ID);
    return host.bean(ExtendedGroupServiceImpl.class).createGroup(group);
  }

  /**
   * Creates a Docs knowledge folder under the knowledge root with the given uuid, so host B can be
   * given a folder of its own or one a package names.
   */
  private static Long folder(TestHost host, String uuid) throws Exception {
    KnowledgeFolder folder = new KnowledgeFolder();
    folder.setUuid(uuid);
    folder.setName("Docs");
    folder.setParent(ContentConstants.KNOWLEDGE_ROOT);
    return host.bean(ContentServiceImpl.class).create(folder, ContentConstants.UNIQUE_NONE);
  }

  /**
   * Names the portlet Docs for the folder type and Links for any other, which the tests' name
   * checks rely on; a parameter is set only when a name is given.
   */
  private static Long portlet(TestHost host, String type, String parameter, Object value) throws Exception {
    Portlet portlet = new Portlet();
    portlet.setName(type.equals("folder") ? "Docs" : "Links");
    portlet.setPortletType(type);
    if (parameter != null) {
      portlet.getParameters().put(parameter, value);
    }
    return host.bean(PortletServiceImpl.class).createPortlet(portlet);
  }

  /** A published page of two zones, one portlet in each. */
  private static Long page(TestHost host, Long first, Long second) throws Exception {
    // Portlets are added before publishing so the published page holds them; the tests read them
    // back as [[first], [second]].
    PageServiceImpl pages = host.bean(PageServiceImpl.class);
    Page page = new Page();
    page.setName("Home");
    page.setTemplate("two-columns");
    page.setZoneCount(2);
    Long id = pages.createPage(page);
    pages.addPortlets(id, new Long[] {first, second}, new Integer[] {0, 1}, new int[] {0, 0});
    pages.publishDraft(id);
    return id;
  }

  /**
   * Participants is set to an empty array before withGroup adds the group to the first role; the
   * failing-import test expects that group at security.participants.
   */
  private static Long forum(TestHost host, Long groupId) throws Exception {
    DiscussionMetadataCoreServiceImpl forums = host.bean(DiscussionMetadataCoreServiceImpl.class);
    Forum forum = new Forum();
    forum.setName("Talk");
    Long id = forums.createForum(forum);
    ForumsRoleMap roleMap = new ForumsRoleMap();
    roleMap.setParticipants(new String[0]);
    forums.setRoleMapForForum(id, withGroup(roleMap, groupId));
    return id;
  }

  /**
   * The feed's only role is tempo_feed_viewer, holding the group id and no users.
   */
  private static Long feed(TestHost host, Long groupId) throws Exception {
    FeedServiceImpl feeds = host.bean(FeedServiceImpl.class);
    Feed feed = new Feed();
    feed.setName("News");
    Long id = feeds.createFeed(feed);
    feeds.setFeedRoleMap(id, Collections.singleton(new Role("tempo_feed_viewer", new String[0], new Long[] {groupId})));
    return id;
  }

  /** The role map with a viewer role (or its only role) naming the group. */
  private static <R extends RoleMap> R withGroup(R roleMap, Long groupId) {
    // With no roles a viewer role is created first; either way the group is added to the first
    // role's group ids, changing the map passed in.
    if (roleMap.getRoles().length == 0) {
      roleMap.setRoles(new Role[] {new Role("viewer", new String[0], new Long[0])});
    }
    roleMap.getRoles()[0].getGroupIds().add(groupId);
    return roleMap;
  }

  /**
   * Group ids of all roles, merged in role order with duplicates dropped.
   */
  private static Set<Long> groupIds(RoleMap roleMap) {
    return groupIds(Arrays.asList(roleMap.getRoles()));
  }

  private static Set<Long> groupIds(Collection<Role> roles) {
    return roles.stream().flatMap(r -> r.getGroupIds().stream()).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Portlet ids per zone in zone order, as nested lists that compare with equals.
   */
  private static java.util.List<java.util.List<Long>> portletIds(Page page) {
    return Arrays.stream(page.getPortlets())
        .map(zone -> Arrays.stream(zone).map(Portlet::getId).collect(Collectors.toList())).collect(Collectors.toList());
  }

  /**
   * Imports the package file and returns the result text.
   */
  private static String importPackage(TestHost host, Path zip) throws Exception {
    try (InputStream in = new FileInputStream(zip.toFile())) {
      return host.importExportService().importPackage(in).toString();
    }
  }

  /**
   * Reads the import log document whose id the result text gives; fails the test if the text names
   * none.
   */
  private static String importLog(TestHost host, String result) throws Exception {
    Matcher m = Pattern.compile("log document (\\d+)").matcher(result);
    assertTrue(m.find(), result);
    return host.documentText(Long.valueOf(m.group(1)));
  }

  /** Replaces text in one entry of the zip. */
  private static void rewrite(Path zip, String entryName, String from, String to) throws Exception {
    // The new zip is built in memory because the source file is still open for reading; both zip
    // streams close before the file is overwritten, which also writes the new zip's central
    // directory.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipFile in = new ZipFile(zip.toFile()); ZipOutputStream out = new ZipOutputStream(bytes)) {
      for (ZipEntry entry : Collections.list(in.entries())) {
        byte[] content = in.getInputStream(entry).readAllBytes();
        if (entry.getName().equals(entryName)) {
          content = new String(content, "UTF-8").replace(from, to).getBytes("UTF-8");
        }
        out.putNextEntry(new ZipEntry(entry.getName()));
        out.write(content);
        out.closeEntry();
      }
    }
    try (OutputStream out = Files.newOutputStream(zip)) {
      bytes.writeTo(out);
    }
  }
}

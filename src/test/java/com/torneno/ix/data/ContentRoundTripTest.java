/*
 * Builds a tree of content in one test host, exports it with a datatype and a published data store
 * into a zip, and imports that zip into a fresh host twice. The content is a community, a personal
 * center, a community center, a searchable folder, a text document with a reader role, a report
 * document, a rules folder, constants, freeform rules and a query rule. Host b finds every object
 * by the uuids captured before host a closes, because host b has its own ids. It checks that
 * parents, visibility, bytes, roles, rule text, report expressions and the data store's entity
 * type and constant come back. Host b then moves the document and imports again, expecting
 * updates, nothing created and a second version.
 */
package com.torneno.ix.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.host.TestHost;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.process.analytics2.service.AppianReportFileSerializer;
import com.torneno.rules.query.Query;
import com.torneno.rules.query.QueryRule;
import com.torneno.rules.query.QueryRuleRepository;
import com.torneno.security.SecurityConstants;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Community;
import com.torneno.suiteapi.knowledge.CommunityKnowledgeCenter;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;
import com.torneno.suiteapi.knowledge.PersonalKnowledgeCenter;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeServiceImpl;
import com.torneno.type.TypeRef;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigImpl;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Content (a community, its knowledge center and folders, a document, a report, rules, a constant, a query rule) and a
 * data store go out from one host into a package and come into a fresh host twice. */
class ContentRoundTripTest {
  /**
   * The same qualified name creates the datatype in host a and finds it in host b, so the entity's
   * type reference can be compared across hosts.
   */
  private static final QName PERSON = new QName("urn:test", "Person");

  @Test
  void contentAndDataStoreComeBackUnderTheirUuidsInTheirFoldersAndASecondImportUpdatesThem(@TempDir Path dir) throws Exception {
    Path zip = dir.resolve("content.zip");
    // Insertion order follows the exported ids, so the parent checks in host b run in creation
    // order; for the two centers under KNOWLEDGE_ROOT this compares the root's uuid in each host.
    Map<String, String> parentOf = new LinkedHashMap<>(); // uuid -> parent uuid
    String docUuid;
    String reportUuid;
    String mainUuid;
    String queryUuid;
    String storeUuid;
    String peopleUuid;
    // Both hosts are started with the same ix.host.users setting, and the readers role and its
    // assertion name that same user.
    try (TestHost a = TestHost.startWith("ix.host.users", "jane")) {
      ContentService cs = ServiceLocator.getContentService(a.sc());
      Long community = create(cs, new Community(), "Community", ContentConstants.KNOWLEDGE_ROOT);
      Long personal = create(cs, new PersonalKnowledgeCenter(), "Mine", ContentConstants.KNOWLEDGE_ROOT);
      Long kc = create(cs, new CommunityKnowledgeCenter(), "KC", community);
      KnowledgeFolder searchable = new KnowledgeFolder();
      // Host b asserts this visibility on the imported document's parent folder.
      searchable.setVisibility(3);
      Long folder = create(cs, searchable, "Folder", kc);
      Long doc = upload(cs, new Document(folder, "Notes", "txt"), "hello bytes".getBytes("UTF-8"));
      ContentRoleMap readers = new ContentRoleMap();
      readers.addReaders(new String[] {"jane"});
      // Host b expects the document's first role to be named readers and to hold exactly this one
      // user.
      cs.setRoleMap(doc, readers, true);
      ProcessReport pr = new ProcessReport();
      pr.setName("Report");
      Column column = new Column();
      column.setName("max");
      // The column refers to the constant by name, and host b expects the same text after the
      // round trip.
      column.setExpression("cons!MAX");
      pr.setColumns(new Column[] {column});
      // The report is stored as an ordinary document whose bytes are the serializer's text of the
      // ProcessReport.
      Long report = upload(cs, new Document(folder, "Report", "arf"), AppianReportFileSerializer.serialize(pr).getBytes("UTF-8"));
      Long rules = create(cs, new RulesFolder(), "Rules", kc);
      Constant max = new Constant();
      max.setTypedValue(new TypedValue(AppianTypeLong.INTEGER, 5L));
      Long maxId = create(cs, max, "MAX", rules);
      FreeformRule helper = new FreeformRule();
      helper.setDefinition("1 + 1");
      Long helperId = create(cs, helper, "helper", rules);
      FreeformRule main = new FreeformRule();
      // The package writes these names as #"uuid" references (checked below), and host b turns
      // them back into names; the newline and space must survive both ways.
      main.setDefinition("rule!helper() +\n cons!MAX");
      Long mainId = create(cs, main, "main", rules);
      Query query = new Query();
      query.setName("people");
      query.setParent(rules);
      // The query rule is saved through its repository with the rules folder as parent, and the
      // returned content id is exported with the rest.
      Long queryId = new QueryRuleRepository(cs, null, null, null).save(query);

      ExtendedTypeServiceImpl ts = a.bean(ExtendedTypeServiceImpl.class);
      Long person = ts.create(PERSON, null, 0).getId();
      PersistedDataStoreConfigImpl dsc = new PersistedDataStoreConfigImpl();
      dsc.setName("Store");
      PersistedEntity entity = new PersistedEntity();
      entity.setUuid("entity-1");
      entity.setName("people");
      entity.setType(new TypeRef(person));
      // A fixed entity uuid lets the constant below name the entity as store id, colon, entity
      // uuid.
      dsc.getEntities().add(entity);
      DataStoreConfigRepository repo = new DataStoreConfigRepositoryContentImpl(cs, null);
      // The draft is made into a version; host b asserts that the latest imported version is not a
      // draft.
      Long store = repo.createDraft(dsc);
      repo.createVersion(repo.getDraft(store), false);

      Constant people = new Constant();
      // The value embeds host a's store id; host b expects its own store id in front of
      // ":entity-1", so the import rewrites the id part, for example turning "7:entity-1" into
      // "12:entity-1" when host b gives the store id 12.
      people.setTypedValue(new TypedValue(AppianTypeLong.DATA_STORE_ENTITY, store + ":entity-1"));
      Long peopleId = create(cs, people, "PEOPLE_ENTITY", rules);

      LocalIdMap ids = new LocalIdMap();
      // Every object to export is listed under its Type; the datatype and data store go in
      // separately from content.
      ids.get(Type.CONTENT).addAll(Arrays.asList(community, personal, kc, folder, doc, report, rules, maxId, helperId, mainId, queryId, peopleId));
      ids.get(Type.DATATYPE).add(person);
      ids.get(Type.DATA_STORE).add(store);
      a.export(ids, zip);
      // Parents are read from host a after export, using each object's current version.
      for (Long id : ids.get(Type.CONTENT)) {
        Content c = cs.getVersion(id, ContentConstants.VERSION_CURRENT);
        parentOf.put(c.getUuid(), cs.getVersion(c.getParent(), ContentConstants.VERSION_CURRENT).getUuid());
      }
      docUuid = uuid(cs, doc);
      reportUuid = uuid(cs, report);
      mainUuid = uuid(cs, mainId);
      queryUuid = uuid(cs, queryId);
      // The data store was created through a content-backed repository, so its id is a content id
      // and its uuid comes from the content service too.
      storeUuid = uuid(cs, store);
      peopleUuid = uuid(cs, peopleId);
      try (ZipFile pkg = new ZipFile(zip.toFile())) { // the package holds the rule's expression by uuids
        String xml = new String(pkg.getInputStream(pkg.getEntry("content/" + mainUuid + ".xml")).readAllBytes(), "UTF-8");
        // The expression in the package shows helper and MAX by uuid, keeping the newline and the
        // space that follows it.
        assertTrue(xml.contains("#\"" + uuid(cs, helperId) + "\"() +\n #\"" + uuid(cs, maxId) + "\""), xml);
      }
    }

    try (TestHost b = TestHost.startWith("ix.host.users", "jane")) {
      ContentService cs = ServiceLocator.getContentService(b.sc());
      String first = importPackage(b, zip);
      // Into an empty host nothing should fail or count as updated; each object is new.
      assertTrue(first.contains("failed []") && first.contains("updated []"), first);
      for (Map.Entry<String, String> e : parentOf.entrySet()) {
        Content c = cs.getVersion(cs.getIdByUuid(e.getKey()), ContentConstants.VERSION_CURRENT);
        assertEquals(e.getValue(), cs.getVersion(c.getParent(), ContentConstants.VERSION_CURRENT).getUuid(), c.getName());
      }
      Long doc = cs.getIdByUuid(docUuid);
      assertEquals(3, cs.getVersion(cs.getVersion(doc, ContentConstants.VERSION_CURRENT).getParent(), ContentConstants.VERSION_CURRENT).getVisibility());
      // getInternalFilename gives a file path, and the stored bytes there must equal what host a
      // uploaded.
      assertEquals("hello bytes", new String(Files.readAllBytes(Paths.get(cs.getInternalFilename(doc))), "UTF-8"));
      ContentRole[] docRoles = cs.getRoleMap(doc, false).getRoles();
      assertEquals("readers", docRoles[0].getName());
      assertEquals(Collections.singleton("jane"), docRoles[0].getUsernames());
      Document report = (Document) cs.getVersion(cs.getIdByUuid(reportUuid), ContentConstants.VERSION_CURRENT);
      ProcessReport pr = AppianReportFileSerializer.deserialize(new String(Files.readAllBytes(Paths.get(report.getInternalFilename())), "UTF-8"));
      assertEquals("cons!MAX", pr.getColumns()[0].getExpression());
      FreeformRule main = (FreeformRule) cs.getVersion(cs.getIdByUuid(mainUuid), ContentConstants.VERSION_CURRENT);
      assertEquals("rule!helper() +\n cons!MAX", main.getDefinition());
      assertEquals("people", ((QueryRule) cs.getVersion(cs.getIdByUuid(queryUuid), ContentConstants.VERSION_CURRENT)).getName());
      Long store = cs.getIdByUuid(storeUuid);
      // The data store is read back as its latest version through a repository bound to host b's
      // content service.
      PersistedDataStoreConfig dsc = new DataStoreConfigRepositoryContentImpl(cs, null).getVersion(store, PersistedDataStoreConfig.VERSION_NUMBER_LATEST);
      assertFalse(dsc.isDraft());
      // The imported store's first role holds only the admin user name.
      assertEquals(Collections.singleton(SecurityConstants.ADMIN_USERNAME),
          new DataStoreConfigRepositoryContentImpl(cs, null).getRoleSet(store).iterator().next().getUsernames());
      Long person = b.bean(ExtendedTypeServiceImpl.class).getTypeByQualifiedName(PERSON).getId();
      // The entity's type id must be host b's id for Person, so the import rebinds the type
      // reference by qualified name.
      assertEquals(person, dsc.getEntities().get(0).getType().getId());
      Constant people = (Constant) cs.getVersion(cs.getIdByUuid(peopleUuid), ContentConstants.VERSION_CURRENT);
      assertEquals(store + ":entity-1", people.getTypedValue().getValue());

      // The document is moved from its folder up to the folder's parent, so the second import has
      // a real difference to undo.
      Long folder = cs.getVersion(doc, ContentConstants.VERSION_CURRENT).getParent();
      cs.move(doc, cs.getVersion(folder, ContentConstants.VERSION_CURRENT).getParent());
      String second = importPackage(b, zip);
      // The second import finds every uuid already present, so it creates nothing and updates in
      // place.
      assertTrue(second.contains("created []") && second.contains("failed []"), second);
      assertEquals(folder, cs.getVersion(doc, ContentConstants.VERSION_CURRENT).getParent());
      // Two versions each: the first import's and the one the second import added, read with these
      // paging arguments.
      assertEquals(2, cs.getAllVersionsPaging(doc, 0, -1, 0, 0).getResults().length);
      assertEquals(2, cs.getAllVersionsPaging(cs.getIdByUuid(mainUuid), 0, -1, 0, 0).getResults().length);
      // The current version id is used here because the document now has two versions, and its
      // file must still hold the original bytes.
      assertEquals("hello bytes", new String(Files.readAllBytes(Paths.get(cs.getInternalFilename(
          cs.getVersionId(doc, ContentConstants.VERSION_CURRENT)))), "UTF-8"));
    }
  }

  /**
   * Names and parents the object and creates it with UNIQUE_NONE, returning the new content id.
   */
  private static Long create(ContentService cs, Content c, String name, Long parent) throws Exception {
    c.setName(name);
    c.setParent(parent);
    return cs.create(c, ContentConstants.UNIQUE_NONE);
  }

  /**
   * Closing the output stream finishes the upload; the content id is read from the stream only
   * after that close.
   */
  private static Long upload(ContentService cs, Document d, byte[] bytes) throws Exception {
    ContentOutputStream os = cs.upload(d, ContentConstants.UNIQUE_NONE);
    try (OutputStream out = os) {
      out.write(bytes);
    }
    return os.getContentId();
  }

  private static String uuid(ContentService cs, Long id) throws Exception {
    return cs.getVersion(id, ContentConstants.VERSION_CURRENT).getUuid();
  }

  /**
   * The result's toString is what the tests search for "created []", "updated []" and "failed []".
   */
  private static String importPackage(TestHost host, Path zip) throws Exception {
    try (InputStream in = new FileInputStream(zip.toFile())) {
      return host.importExportService().importPackage(in, null).toString();
    }
  }
}

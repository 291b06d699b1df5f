/*
 * Builds one design package on a test host and imports it into other hosts, checking that
 * references between objects are rebound and that secrets come from an import properties file. The
 * static exportFromAHost runs first and fills the shared static state that every test only reads:
 * the temp dir, the package path, the parameters text and the uuid map. Uuids are the only way the
 * tests find imported objects, because local ids differ between hosts. The first test imports
 * through IxStart with a properties file. The second builds an older-format site package from
 * entries of the exported one. The third checks what an import refuses or reports as failed.
 */
package com.torneno.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.common.query.Filter;
import com.torneno.content.ContentData;
import com.torneno.content.ExtendedContentService;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.record.domain.RecordType;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.sites.SitePage;
import com.torneno.sites.SiteTemplate;
import com.torneno.sites.backend.SiteTemplateService;
import com.torneno.suite.cfg.adminconsole.AdminConsoleConfigObject;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.encryption.EncryptedText;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.TypeRef;
import com.torneno.type.cdt.RuleTestConfig;
import com.torneno.type.cdt.WebApiRequest;
import com.torneno.type.external.config.DataStoreEntityRef;
import com.torneno.type.external.config.PersistedDataStoreConfigImpl;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;
import com.torneno.type.refs.DocumentRefImpl;
import com.torneno.type.refs.RecordTypeRefImpl;
import com.torneno.uicontainer.TaskReportRefImpl;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.TaskReportService;
import com.torneno.uicontainer.service.TempoReportService;
import com.torneno.webapi.WebApi;
import com.torneno.webapi.WebApiService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Record types, reports, sites, web APIs, settings, credentials and data sources: exported from one host with what they
 * reference, imported into fresh hosts with an import properties file.
 */
class DatabaseDesignObjectsIxTest {
  /**
   * Admin console property key; it is exported under its key string instead of a numeric id, and
   * read back after import.
   */
  private static final String ENCRYPTION_PLUGINS = "conf.plugins.ENCRYPTION_API_ACCESS_LIST";

  /**
   * Static, so JUnit creates one directory per class that the static setup and all tests share; it
   * holds the package and the properties files.
   */
  @TempDir
  static Path dir;
  static Path pkg;
  /**
   * Text of the parameters document written by the export; the first test checks that it lists
   * each secret key.
   */
  static String parameters;
  /** Uuids of the exported objects, by a short name. */
  static final Map<String, String> uuid = new HashMap<>();

  /**
   * Runs once before all tests. The host is closed when the try block ends, before any test starts
   * its own host.
   */
  @BeforeAll
  static void exportFromAHost() throws Exception {
    pkg = dir.resolve("design.zip");
    // Every object created below is added here under its type, and the export is given these ids.
    LocalIdMap ids = new LocalIdMap();
    try (TestHost a = TestHost.start()) {
      ContentService cs = ServiceLocator.getContentService(a.sc());
      RulesFolder folder = new RulesFolder();
      folder.setName("Case rules");
      folder.setParent(ContentConstants.KNOWLEDGE_ROOT);
      Long folderId = cs.create(folder, ContentConstants.UNIQUE_NONE);
      FreeformRule rule = new FreeformRule();
      rule.setName("openCases");
      rule.setParent(folderId);
      // The rule returns the string "open", which the test case's assertion expression compares
      // against.
      rule.setDefinition("\"open\"");
      Long ruleId = cs.create(rule, ContentConstants.UNIQUE_NONE);
      // The uuid is read from the current version after creation; the import tests look objects up
      // by it.
      uuid.put("rule", cs.getVersion(ruleId, ContentConstants.VERSION_CURRENT).getUuid());
      ContentOutputStream logo = cs.upload(new Document(ContentConstants.KNOWLEDGE_ROOT, "logo", "png"), ContentConstants.UNIQUE_NONE);
      logo.write(new byte[] {1, 2, 3});
      logo.close();
      Long logoId = logo.getContentId();
      uuid.put("logo", cs.getVersion(logoId, ContentConstants.VERSION_CURRENT).getUuid());
      // the rule's test case takes the logo and asserts on a call of the rule itself
      Object[] expectedOutput = {new TypedValue(AppianTypeLong.DOCUMENT, logoId), AppianTypeLong.DOCUMENT, null};
      // Test case shape: name, then parameters as [name, value] pairs, then expected output with
      // assertion expressions. testCase[1][0][1] is the document value and testCase[2][1][0] is
      // the assertion string; the import test reads both at these positions.
      Object[] testCase = {"open case", new Object[] {new Object[] {"status", new TypedValue(AppianTypeLong.DOCUMENT, logoId)}},
        new Object[] {expectedOutput, new String[] {"rule!openCases() = \"open\""}}};
      ((ExtendedContentService) cs).saveTestData(cs.getVersion(ruleId, ContentConstants.VERSION_CURRENT), Collections.singletonList(
          new TypedValue(a.bean(TypeService.class).getTypeByQualifiedName(RuleTestConfig.QNAME).getId(), testCase)));

      DataStoreConfigRepositoryContentImpl dataStores = new DataStoreConfigRepositoryContentImpl(cs, null);
      PersistedDataStoreConfigImpl dataStore = new PersistedDataStoreConfigImpl();
      dataStore.setName("Cases DS");
      PersistedEntity entity = new PersistedEntity();
      // The entity uuid becomes the suffix of the record type's source entity id.
      entity.setUuid("case-entity");
      entity.setName("Case");
      entity.setType(new TypeRef(AppianTypeLong.STRING));
      dataStore.setEntities(Collections.singletonList(entity));
      // The draft gets an id here, but the uuid is read only after createVersion has made a
      // current version.
      Long dataStoreId = dataStores.createDraft(dataStore);
      dataStores.createVersion(dataStores.getDraft(dataStoreId), false);
      uuid.put("dataStore", cs.getVersion(dataStoreId, ContentConstants.VERSION_CURRENT).getUuid());
      ids.get(Type.DATA_STORE).add(dataStoreId);
      ids.get(Type.CONTENT).addAll(Arrays.asList(folderId, ruleId, logoId));

      RecordTypeService recordTypes = a.bean(RecordTypeService.class);
      RecordType recordType = new RecordType();
      recordType.setName("Cases");
      // Source entity id is "<local data store id>:case-entity". After import the test expects the
      // imported data store's id with the same suffix, so only the id part must change.
      recordType.setSourceEntity(new DataStoreEntityRef(dataStoreId + ":case-entity"));
      Filter<TypedValue> filter = new Filter<>();
      filter.setField("status");
      // The filter expression calls the rule by name; the import test expects it unchanged.
      filter.setValueExpression("rule!openCases()");
      recordType.getDefaultFilters().add(filter);
      Long recordTypeId = recordTypes.create(recordType);
      uuid.put("recordType", recordTypes.get(recordTypeId, RecordTypeDao.View.Full).getUuid());
      ids.get(Type.RECORD_TYPE).add(recordTypeId);

      UiContainer report = new UiContainer();
      report.setName("Case report");
      // The report points at the record type by local id; after import it must point at the new
      // record type's id.
      report.setRecordType(new RecordTypeRefImpl(recordTypeId));
      Long reportId = a.bean(TempoReportService.class).create(report);
      // The uuid is read from the object passed to create.
      uuid.put("report", report.getUuid());
      ids.get(Type.TEMPO_REPORT).add(reportId);
      UiContainer taskReport = new UiContainer();
      taskReport.setName("My cases");
      // The task report references nothing; the site's second page refers to it by uuid.
      ids.get(Type.TASK_REPORT).add(a.bean(TaskReportService.class).create(taskReport));
      uuid.put("taskReport", taskReport.getUuid());

      SiteTemplate site = new SiteTemplate();
      site.setName("Case site");
      // One page refers to its object by a record type built from a uuid, the other by a task
      // report ref. The import test checks the first by id and the second by uuid.
      site.getPages().add(page("Cases", new RecordType(uuid.get("recordType")), RecordType.QNAME));
      site.getPages().add(page("My cases", new TaskReportRefImpl(uuid.get("taskReport")), null));
      // The logo ref carries both the uuid and the local id.
      DocumentRefImpl logoRef = new DocumentRefImpl(uuid.get("logo"));
      logoRef.setId(logoId);
      site.setLogoRef(logoRef);
      ids.get(Type.SITE).add(a.bean(SiteTemplateService.class).create(site));
      uuid.put("site", site.getUuid());

      WebApi webApi = new WebApi();
      webApi.setName("cases");
      // The web API is created with one test request; the import test expects "GET /cases" back as
      // its test data value.
      ids.get(Type.WEB_API).add(a.bean(WebApiService.class).createOrUpdate(webApi,
          new WebApiRequest(new TypedValue(AppianTypeLong.STRING, "GET /cases"), a.bean(TypeService.class))));
      uuid.put("webApi", webApi.getUuid());

      a.bean(AdminConsoleConfigObject.class).getPropertyByNamespaceQualifiedKey(ENCRYPTION_PLUGINS)
          .setValue(Collections.singleton("com.example.crypto"));
      ids.get(Type.ADMINISTERED_PROPERTY).add(ENCRYPTION_PLUGINS);

      // Key "crm" with one secured attribute whose value is never set here. On import, the value
      // comes from the properties file.
      ExternalSystem credentials = credentials("CRM");
      ids.get(Type.THIRD_PARTY_CREDENTIALS).add(a.bean(ExternalSystemService.class).create(credentials));
      uuid.put("credentials", credentials.getUuid());

      // No password is set here. USERNAME, PASSWORD, TYPE and CONNECTION_STRING are all taken from
      // the properties file on import.
      DataSourceInfo dataSource = new DataSourceInfo();
      dataSource.setName("jdbc/Cases");
      dataSource.setType(DatabaseType.MYSQL);
      dataSource.setConnectionUrl("jdbc:mysql://db.example:3306/cases");
      dataSource.setUsername("app");
      ids.get(Type.DATA_SOURCE).add(a.bean(DataSourceService.class).create(dataSource));
      uuid.put("dataSource", dataSource.getUuid());

      // Runs inside the try block, while host a is still open, so the parameters document can
      // still be read from it.
      parameters = a.documentText(a.export(ids, pkg).getParametersDocument().get().getId());
    }
  }

  /**
   * Every page built here gets the same visibility expression and icon.
   */
  private static SitePage page(String name, Object uiObject, javax.xml.namespace.QName type) {
    SitePage page = new SitePage();
    page.setStaticName(name);
    page.setUiObject((com.torneno.type.refs.Ref<Long, String>) uiObject);
    page.setObjectTypeQname(type);
    page.setVisibilityExpr("fn!true()");
    page.setIconId("f046");
    return page;
  }

  /**
   * The key is always "crm", whatever the name, so a second object built here collides with the
   * first.
   */
  private static ExternalSystem credentials(String name) {
    ExternalSystem credentials = new ExternalSystem();
    credentials.setKey("crm");
    credentials.setName(name);
    SecuredAttribute apiKey = new SecuredAttribute();
    apiKey.setKey("apiKey");
    credentials.getAttributes().add(apiKey);
    return credentials;
  }

  /** An import properties file with the data source's and the credentials' secrets, as an importer writes it. */
  private static String properties(String password, String connectionString) {
    // For password "s3cret", this yields lines "dataSource.<uuid>.USERNAME=app2",
    // "…PASSWORD=s3cret", "…TYPE=MariaDB", "…CONNECTION_STRING=<url>" and
    // "thirdPartyCredentials.<uuid>.apiKey=KEY-123". These are the keys the parameters file lists.
    String ds = "dataSource." + uuid.get("dataSource") + ".";
    return ds + "USERNAME=app2\n" + ds + "PASSWORD=" + password + "\n" + ds + "TYPE=MariaDB\n" + ds + "CONNECTION_STRING="
        + connectionString + "\nthirdPartyCredentials." + uuid.get("credentials") + ".apiKey=KEY-123\n";
  }

  /**
   * Captures everything IxStart prints for one request as UTF-8 text, read after run returns.
   */
  private static String run(IxStart start, String... request) throws Exception {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    start.run(Arrays.asList(request), new PrintStream(printed, true, "UTF-8"));
    return printed.toString("UTF-8");
  }

  /**
   * The properties text as a stream, for importPackage.
   */
  private static InputStream in(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void importsThroughTheStartBindingReferencesAndTakingSecretsFromTheProperties() throws Exception {
    // The parameters file lists each data source field and the credentials' apiKey as a line
    // starting with "#" and ending in "=".
    for (String field : new String[] {"USERNAME", "PASSWORD", "TYPE", "CONNECTION_STRING"}) {
      assertTrue(parameters.contains("#dataSource." + uuid.get("dataSource") + "." + field + "="), parameters);
    }
    assertTrue(parameters.contains("#thirdPartyCredentials." + uuid.get("credentials") + ".apiKey="), parameters);
    Path properties = Files.write(dir.resolve("import.properties"),
        properties("s3cret", "jdbc:mariadb://db2.example:3306/cases").getBytes(StandardCharsets.UTF_8));

    try (AnnotationConfigApplicationContext host = IxStart.startHost()) {
      IxStart start = new IxStart(host);
      String printed = run(start, "import", pkg.toString(), properties.toString());
      // "failed []" in the output means no object failed to import.
      assertTrue(printed.contains("failed []"), printed);

      // Objects are found by uuid, since the ids on this host differ from the export host's.
      Long recordTypeId = host.getBean(RecordTypeService.class).getIdsFromUuids(new String[] {uuid.get("recordType")})
          .get(uuid.get("recordType"));
      RecordType recordType = host.getBean(RecordTypeService.class).get(recordTypeId, RecordTypeDao.View.Full);
      ContentService cs = host.getBean(ContentService.class);
      // The source entity id must now use this host's id for the data store.
      assertEquals(cs.getIdByUuid(uuid.get("dataStore")) + ":case-entity", recordType.getSourceEntity().getId());
      assertEquals("rule!openCases()", recordType.getDefaultFilters().get(0).getValueExpression());
      TempoReportService reports = host.getBean(TempoReportService.class);
      assertEquals(recordTypeId, reports.get(reports.getIdsFromUuids(uuid.get("report")).get(uuid.get("report")))
          .getRecordType().getId());
      SiteTemplateService sites = host.getBean(SiteTemplateService.class);
      SiteTemplate site = sites.get(sites.getIdsFromUuids(new String[] {uuid.get("site")}).get(uuid.get("site")));
      assertEquals(recordTypeId, site.getPages().get(0).getUiObject().getId());
      assertEquals(uuid.get("taskReport"), site.getPages().get(1).getUiObject().getUuid());
      assertTrue(host.getBean(TaskReportService.class).getIdsFromUuids(uuid.get("taskReport")).containsKey(uuid.get("taskReport")));
      assertEquals(uuid.get("logo"), site.getLogoRef().getUuid());
      ContentData rule = ((ExtendedContentService) cs).buildContentData(Collections.singletonList(
          cs.getVersion(cs.getIdByUuid(uuid.get("rule")), ContentConstants.VERSION_CURRENT))).get(0);
      Object[] testCase = (Object[]) rule.getTestData().get().getTestCaseValues().get(0).getValue();
      // Walks testCase[1][0][1] to the document parameter; its id must be the logo's id on this
      // host.
      assertEquals(cs.getIdByUuid(uuid.get("logo")), ((TypedValue) ((Object[]) ((Object[]) testCase[1])[0])[1]).getValue());
      assertEquals("rule!openCases() = \"open\"", ((Object[]) ((Object[]) testCase[2])[1])[0]);
      assertEquals("GET /cases", host.getBean(WebApiService.class).loadTestData(uuid.get("webApi"), null).get()
          .getTestCaseValues().get(0).getValue());
      assertEquals(Collections.singleton("com.example.crypto"),
          host.getBean(AdminConsoleConfigObject.class).getPropertyByNamespaceQualifiedKey(ENCRYPTION_PLUGINS).getValue());
      ExternalSystemService credentials = host.getBean(ExternalSystemService.class);
      ExternalSystem crm = credentials.getByKey("crm");
      assertEquals(uuid.get("credentials"), crm.getUuid());
      DataSourceService dataSources = host.getBean(DataSourceService.class);
      Long dataSourceId = dataSources.getIdsFromUuids(new String[] {uuid.get("dataSource")}).get(uuid.get("dataSource"));
      DataSourceInfo dataSource = dataSources.get(dataSourceId);
      assertEquals(Arrays.asList("app2", DatabaseType.MARIADB, "jdbc:mariadb://db2.example:3306/cases"),
          Arrays.asList(dataSource.getUsername(), dataSource.getType(), dataSource.getConnectionUrl()));
      // The stored password is not the plain text; decrypting it gives back the value from the
      // properties file.
      assertNotEquals("s3cret", dataSource.getPassword());
      EncryptionService encryption = host.getBean(EncryptionService.class);
      assertEquals("s3cret", encryption.decrypt(new EncryptedText(dataSource.getPassword())));

      // a second import updates what the first created, with the new password
      Files.write(properties, properties("n3w", "jdbc:mariadb://db2.example:3306/cases").getBytes(StandardCharsets.UTF_8));
      // On a second import, "created []" means every object already existed and was updated.
      printed = run(start, "import", pkg.toString(), properties.toString());
      assertTrue(printed.contains("created []") && printed.contains("failed []"), printed);
      assertEquals("n3w", encryption.decrypt(new EncryptedText(dataSources.get(dataSourceId).getPassword())));

      // an export of them from the start writes the parameters file beside the package
      printed = run(start, "export", dir.resolve("again.zip").toString(), "dataSource:" + dataSourceId);
      assertTrue(new String(Files.readAllBytes(dir.resolve("again.properties")), StandardCharsets.UTF_8)
          .contains("#dataSource." + uuid.get("dataSource") + ".PASSWORD="), printed);
    }
  }

  @Test
  void migratesAnOlderSitePackageOnImport() throws Exception {
    String siteUuid = "0b4e7a3c-5d1e-4a7b-9c2f-3e8d6a1b2c4d";
    Path old = dir.resolve("old-site.zip");
    try (ZipFile zip = new ZipFile(pkg.toFile()); OutputStream out = Files.newOutputStream(old);
        ZipOutputStream oldZip = new ZipOutputStream(out)) {
      // Only the manifest and the task report are copied, so the page's task report is in the
      // older package.
      for (String name : new String[] {"META-INF/MANIFEST.MF", "taskReport/" + uuid.get("taskReport") + ".xml"}) {
        oldZip.putNextEntry(new ZipEntry(name));
        zip.getInputStream(zip.getEntry(name)).transferTo(oldZip);
      }
      // an older site: its one page names its task report in <appianObjectUuid>; no visibility, icon, title, branding
      oldZip.putNextEntry(new ZipEntry("site/" + siteUuid + ".xml"));
      // A minimal older site: its one page names the task report only by uuid.
      oldZip.write(("<siteHaul><site><name>Old site</name><page><appianObjectUuid>" + uuid.get("taskReport")
          + "</appianObjectUuid></page><uuid>" + siteUuid + "</uuid></site></siteHaul>").getBytes(StandardCharsets.UTF_8));
    }
    try (TestHost b = TestHost.start()) {
      // Imported without a properties file.
      String results = b.importExportService().importPackage(Files.newInputStream(old)).toString();
      assertTrue(results.contains("failed []"), results);
      SiteTemplateService sites = b.bean(SiteTemplateService.class);
      SiteTemplate site = sites.get(sites.getIdsFromUuids(new String[] {siteUuid}).get(siteUuid));
      SitePage page = site.getPages().get(0);
      // The older page's uuid must become a task report ref. Missing values are filled in, with
      // the static name taken from the site's name.
      assertTrue(page.getUiObject() instanceof TaskReportRefImpl);
      assertEquals(Arrays.asList(uuid.get("taskReport"), "fn!true()", "f0e7", "Old site"),
          Arrays.asList(page.getObjectUuid(), page.getVisibilityExpr(), page.getIconId(), page.getStaticName()));
      // With no branding in the package, favicon and logo refer to the system default content.
      assertEquals(Arrays.asList("SYSTEM_CONTENT_SITES_DEFAULT_FAVICON", "SYSTEM_CONTENT_SITES_DEFAULT_LOGO"),
          Arrays.asList(site.getFaviconRef().getUuid(), site.getLogoRef().getUuid()));
    }
  }

  @Test
  void refusesDuplicateParametersAFailedConnectionTestAndATakenCredentialsKey() throws Exception {
    try (TestHost b = TestHost.start()) {
      // The same key is given twice, so the second line is reported as the duplicate.
      String key = "dataSource." + uuid.get("dataSource") + ".PASSWORD";
      // A duplicate key refuses the whole import, so no record type is created.
      AppianException e = assertThrows(AppianException.class,
          () -> b.importExportService().importPackage(Files.newInputStream(pkg), in(key + "=a\n" + key + "=b\n")));
      assertEquals(ErrorCode.IX_OBJECT_IMPORT_DUPLICATE_PARAMETER, e.getErrorCode());
      assertTrue(e.getMessage().contains(key) && e.getMessage().contains("line 2"), e.getMessage());
      assertTrue(b.bean(RecordTypeService.class).getAllNonSystemRecordTypes().isEmpty());

      ExternalSystemService credentials = b.bean(ExternalSystemService.class);
      // Another credentials object with key "crm" exists before the import, so the imported one
      // clashes.
      Long otherId = credentials.create(credentials("Other CRM"));
      // This connection string names no host, so the connection test fails.
      String results = b.importExportService().importPackage(Files.newInputStream(pkg),
          in(properties("s3cret", "jdbc:mariadb:///cases"))).toString();
      // Takes the output from the failed section to its end; both failure messages must appear
      // there.
      String failed = results.substring(results.indexOf("\nfailed "));
      assertTrue(failed.contains("The data source at \"jdbc:mariadb:///cases\" could not be reached."), results);
      assertTrue(failed.contains("Third-party credentials with the same key already exist."), results);
      // Neither failed object is created, and the existing credentials keep their id and name.
      assertTrue(b.bean(DataSourceService.class).getIdsFromUuids(new String[] {uuid.get("dataSource")}).isEmpty());
      assertEquals(Arrays.asList(otherId, "Other CRM"), Arrays.asList(credentials.getByKey("crm").getId(),
          credentials.getByKey("crm").getName()));
      // The site is still imported and listed in the results.
      assertTrue(results.contains("Case site"), results);
    }
  }
}

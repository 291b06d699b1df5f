package com.torneno.ix.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.applications.DryRunResults;
import com.torneno.applications.ImportDetailsWithErrorsAndIdMap;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.host.TestHost;
import com.torneno.ix.ExportResult;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.ImportFacadeException;
import com.torneno.ix.ImportFacadeException.ImportFailure;
import com.torneno.ix.IxFolder;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.ix.ImportResults;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.personalization.GroupTypeService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Packages in every form: folder, template, several at once, dry run, summary and trace, packages that are none. */
class PackageFormsTest {
  private static final Locale US = Locale.US;

  private static final String TYPE_UUID = "team type/ä #1";

  @TempDir
  static Path packages;
  private static File folder;
  private static Path types;
  private static Path teams;
  private static Path both;
  private static String groupUuid;
  private static String folderExportSummary;
  private static String folderExportTrace;

  @TempDir
  Path dir;

  /** Host A holds a group type (whose uuid needs encoding in a file name) and a group of that type; exports them as a
   * folder, and as zips of the type, of the group, and of both. */
  @BeforeAll
  static void exportFromHostA() throws Exception {
    folder = packages.resolve("folder").toFile();
    types = packages.resolve("types.zip");
    teams = packages.resolve("teams.zip");
    both = packages.resolve("both.zip");
    try (TestHost a = TestHost.start()) {
      GroupType groupType = new GroupType();
      groupType.setGroupTypeName("Team");
      groupType.setUuid(TYPE_UUID);
      Group group = new Group();
      group.setGroupName("Blue");
      group.setGroupTypeId(a.bean(GroupTypeService.class).createGroupType(groupType));
      Long[] team = {group.getGroupTypeId(), a.bean(GroupService.class).createGroup(group)};
      groupUuid = a.bean(GroupService.class).getGroup(team[1]).getUuid();
      XmlFolderExportDriver export = new XmlFolderExportDriver(a.sc(), folder);
      export.getRemaining().addAll(ids(team[0], team[1]));
      export.runTransport();
      folderExportSummary = printed(out -> export.outputTransportSummary(US, out));
      folderExportTrace = printed(out -> export.outputTransportTrace(US, Diagnostic.Level.DEBUG, false, out));
      a.export(ids(team[0], null), types);
      a.export(ids(null, team[1]), teams);
      a.export(ids(team[0], team[1]), both);
    }
  }

  private static LocalIdMap ids(Long groupTypeId, Long groupId) {
    LocalIdMap ids = new LocalIdMap();
    if (groupTypeId != null) {
      ids.get(Type.GROUP_TYPE).add(groupTypeId);
    }
    if (groupId != null) {
      ids.get(Type.GROUP).add(groupId);
    }
    return ids;
  }

  private static String printed(Consumer<PrintStream> print) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    print.accept(new PrintStream(bytes, true, StandardCharsets.UTF_8));
    return bytes.toString(StandardCharsets.UTF_8);
  }

  /** Stores a file as a document of the host, as an upload does. */
  private static Long upload(TestHost host, byte[] bytes, String name, String extension) throws Exception {
    ContentOutputStream out = host.bean(ContentService.class)
        .upload(new Document(host.bean(IxFolder.class).getId(), name, extension), ContentConstants.UNIQUE_NONE);
    try (out) {
      out.write(bytes);
    }
    return out.getContentId();
  }

  /** An import customization file as the server's upload encrypts it (AES with the host's default secret). */
  private static byte[] encrypted(String text) throws Exception {
    byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("ix-host".getBytes(StandardCharsets.UTF_8)), 16);
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    return Base64.getEncoder().encode(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }

  /** The copies of uploaded packages that an import writes to the temporary folder. */
  private static Set<String> packageCopies() {
    return Set.of(new File(System.getProperty("java.io.tmpdir")).list((folder, name) -> name.startsWith("import-package-temp-file")));
  }

  private static ImportFacade importFacade(TestHost host) {
    return new ImportFacade(host.bean(LegacyServiceProvider.class), host.bean(ServiceContextProvider.class),
        host.bean(Cryptographer.class));
  }

  private static Path zip(Path file, String entry, String text) throws Exception {
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
      out.putNextEntry(new ZipEntry(entry));
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return file;
  }

  @Test
  void folderExportAndImportAgreeOnEncodedNamesReportWhatTheyDidAndStayInTheFolder() throws Exception {
    assertEquals("Successful (2):\ngroupType 1 " + TYPE_UUID + " \"Team\"\ngroup 1 " + groupUuid + " \"Blue\"\n\n", folderExportSummary);
    assertTrue(folderExportTrace.startsWith("Trace:\n")
        && folderExportTrace.contains(" DEBUG group 1 " + groupUuid + " Serializing object to XML."), folderExportTrace);
    assertEquals(List.of("team%20type%2F%C3%A4%20%231.xml"), Arrays.asList(new File(folder, "groupType").list()));

    try (TestHost b = TestHost.start()) {
      XmlFolderImportDriver folderImport = new XmlFolderImportDriver(b.sc(), folder);
      folderImport.runTransport();
      assertEquals("Successful (2):\ngroupType " + TYPE_UUID + " 1 \"Team\"\ngroup " + groupUuid + " 1 \"Blue\"\n\n",
          printed(out -> folderImport.outputTransportSummary(US, out)));
      String trace = printed(out -> folderImport.outputTransportTrace(US, Diagnostic.Level.DEBUG, false, out));
      assertTrue(trace.contains(" DEBUG group " + groupUuid) && trace.contains(" Creating object.\n"), trace);
      assertEquals(TYPE_UUID, b.bean(GroupTypeService.class).getGroupType(1L).getUuid());
      assertEquals(1L, b.bean(GroupService.class).getGroup(1L).getGroupTypeId());

      Files.createDirectories(folder.toPath().resolve("group/" + groupUuid)); // where the group's resources would be
      Files.writeString(packages.resolve("outside.txt"), "not in the package");
      assertThrows(FileNotFoundException.class, () -> folderImport.createResourceInputStream(Type.GROUP, groupUuid, "../../../outside.txt"));
    }
  }

  @Test
  void exportLogAndParametersFileUseTheBundleTextsAndSortParametersByName() throws Exception {
    try (TestHost a = TestHost.start()) {
      LocalIdMap ids = new LocalIdMap();
      for (String name : new String[] {"Zeta", "Alpha"}) {
        ExternalSystem system = new ExternalSystem();
        system.setName(name);
        system.setKey(name.toLowerCase());
        SecuredAttribute attribute = new SecuredAttribute();
        attribute.setKey("apiKey");
        system.setAttributes(List.of(attribute));
        ids.get(Type.THIRD_PARTY_CREDENTIALS).add(a.bean(ExternalSystemService.class).create(system));
      }
      ExportResult result = a.export(ids, dir.resolve("credentials.zip"));
      String log = a.documentText(result.getLogDocument().getId());
      assertTrue(log.startsWith("Successful (2):\r\nthirdPartyCredentials 1 "), log);
      String parameters = a.documentText(result.getParametersDocument().get().getId());
      List<String> names = Arrays.stream(parameters.split("\r\n")).filter(l -> l.startsWith("## Name: ")).collect(Collectors.toList());
      assertTrue(parameters.startsWith("# Import parameters of this package"), parameters);
      assertEquals(List.of("## Name: Alpha", "## Name: Zeta"), names);
      assertEquals(2, Arrays.stream(parameters.split("\r\n")).filter(l -> l.matches("#thirdPartyCredentials\\.[-0-9a-f]+\\.apiKey=")).count());
    }
  }

  @Test
  void templateFolderImportsUnderNewUuidsWithTheCallersValues() throws Exception {
    Path template = dir.resolve("template");
    Files.createDirectories(template.resolve("groupType"));
    Files.createDirectories(template.resolve("group"));
    Files.createDirectories(template.resolve("content/doc"));
    Files.writeString(template.resolve("groupType/type.xml"), "<groupTypeHaul><groupType><groupTypeName>${typeName}</groupTypeName>"
        + "<uuid>${type}</uuid></groupType></groupTypeHaul>");
    Files.writeString(template.resolve("group/team.xml"), "<groupHaul><group><groupName>${teamName}</groupName>"
        + "<groupTypeUuid>${type}</groupTypeUuid><memberPolicy>MEMBERPOLICY_CLOSED</memberPolicy><securityMap>SECURITYMAP_PUBLIC"
        + "</securityMap><uuid>${team}</uuid><viewingPolicy>VIEWINGPOLICY_LOW</viewingPolicy></group><members/><admins/></groupHaul>");
    Files.writeString(template.resolve("content/doc.xml"), "<contentHaul><document><name>Welcome</name>"
        + "<parentUuid>SYSTEM_FOLDER_IX</parentUuid><uuid>${doc}</uuid><extension>txt</extension></document>"
        + "<file>welcome.txt</file></contentHaul>");
    Files.writeString(template.resolve("content/doc/welcome.txt"), "${greeting}, team!");

    try (TestHost b = TestHost.start()) {
      TemplatedXmlImportDriver driver = new TemplatedXmlImportDriver(b.sc(),
          Map.of("typeName", "Squad", "teamName", "Red & Blue", "greeting", "Welcome", "type", "given-type-uuid"), template.toFile());
      driver.runTransport();
      assertTrue(driver.getFailed().isEmpty(), driver.getFailedLogString(false));

      Map<String, String> mapping = driver.getObjectMapping();
      assertEquals(Set.of("type", "team", "doc"), mapping.keySet());
      assertEquals("given-type-uuid", mapping.get("type"));
      assertNotEquals("team", mapping.get("team"));
      assertNotEquals("doc", mapping.get("doc"));
      assertEquals(Map.of("given-type-uuid", 1L), driver.getTransported().get(Type.GROUP_TYPE));
      assertEquals("Squad", b.bean(GroupTypeService.class).getGroupType(1L).getGroupTypeName());
      Group team = b.bean(GroupService.class).getGroup(driver.getTransported().get(Type.GROUP).get(mapping.get("team")));
      assertEquals(List.of(mapping.get("team"), "Red & Blue", 1L), List.of(team.getUuid(), team.getGroupName(), team.getGroupTypeId()));
      ContentService contentService = b.bean(ContentService.class);
      Long docId = driver.getTransported().get(Type.CONTENT).get(mapping.get("doc"));
      assertEquals(mapping.get("doc"), contentService.getVersion(docId, ContentConstants.VERSION_CURRENT).getUuid());
      assertEquals("Welcome, team!", b.documentText(contentService.getVersionId(docId, ContentConstants.VERSION_CURRENT)));
    }
  }

  @Test
  void packagesImportAsOneWithReferencesAcrossThemAndTheSameObjectTwiceIsRefused() throws Exception {
    try (TestHost b = TestHost.start()) {
      ImportFacade facade = importFacade(b);
      Long teamsDoc = upload(b, Files.readAllBytes(teams), "teams", "zip");
      Long typesDoc = upload(b, Files.readAllBytes(types), "types", "zip");
      Long propertiesDoc = upload(b, encrypted("# customization\nnotAParameter=1\n"), "teams", "properties");
      Set<String> tempFiles = packageCopies();
      ImportDetailsWithErrorsAndIdMap details = facade.importOperation().setPackageDoc(teamsDoc)
          .setSecondaryPackageDoc(typesDoc).setPropertiesDoc(propertiesDoc).doImport();
      assertEquals(List.of(2, 2), List.of(details.getNumExpected(), details.getNumImported()));
      assertEquals(tempFiles, packageCopies());
      assertEquals(1L, b.bean(GroupService.class).getGroup(1L).getGroupTypeId());
      String log = b.documentText(details.getLogDocumentId());
      assertTrue(log.contains("Warnings (1):\nThe import parameter \"notAParameter\" is malformed and was ignored."), log);

      MutableCompositeXmlImportDriver mutable = new MutableCompositeXmlImportDriver(b.sc());
      for (String file : new String[] {types.toString(), teams.toString()}) {
        XmlZipImportDriver child = new XmlZipImportDriver(b.sc(), file);
        mutable.getDriverMap().put(child.getRemaining(), child);
        mutable.getRemaining().addAll(child.getRemaining());
      }
      mutable.runTransport();
      assertEquals(Map.of(groupUuid, 1L), mutable.getTransported().get(Type.GROUP));
      assertTrue(mutable.getFailed().isEmpty(), mutable.getFailedLogString(false));

      DuplicateObjectException duplicate = assertThrows(DuplicateObjectException.class, () -> new CompositeXmlImportDriver(b.sc(),
          Set.of(new XmlZipImportDriver(b.sc(), teams.toString()), new XmlZipImportDriver(b.sc(), both.toString()))));
      assertEquals("The packages hold the same objects more than once: group: [" + groupUuid + "]", duplicate.getMessage());
      assertThrows(DuplicateObjectException.class, () -> new CompositeXmlImportAnalysisDriver(b.sc(),
          Set.of(new XmlZipImportDriver(b.sc(), types.toString()), new XmlZipImportDriver(b.sc(), both.toString()))));
    }
  }

  @Test
  void inspectingReportsWhatAnImportWouldDoAndLeavesTheHostUnchanged() throws Exception {
    try (TestHost b = TestHost.start()) {
      XmlZipImportAnalysisDriver analysis = new XmlZipImportAnalysisDriver(b.sc(), both.toString());
      analysis.runTransport();
      assertTrue(printed(out -> analysis.outputTransportSummary(US, out)).startsWith("Successful (2):\ngroupType " + TYPE_UUID + " -1 \"Team\"\n"));

      ImportResults inspected;
      try (InputStream in = new FileInputStream(both.toFile())) {
        inspected = b.importExportService().inspectPackage(in);
      }
      assertTrue(inspected.toString().endsWith("created [Team [type 12, id null, uuid " + TYPE_UUID + "], Blue [type 5, id null, uuid "
          + groupUuid + "]]\nupdated []\nfailed []"), inspected.toString());

      DryRunResults missingType;
      try (InputStream in = new FileInputStream(teams.toFile())) {
        missingType = importFacade(b).doImportDryRun(in, Map.of(), b.sc(), US);
      }
      assertTrue(missingType.toString().startsWith("Inspection of the package: 1 objects, 1 would fail\nErrors (1):\ngroup "), missingType.toString());
      DryRunResults twoDocs = importFacade(b).importOperation().setPackageDoc(upload(b, Files.readAllBytes(teams), "teams", "zip"))
          .setSecondaryPackageDoc(upload(b, Files.readAllBytes(types), "types", "zip")).doInspect();
      assertTrue(twoDocs.toString().startsWith("Inspection of teams and types: 2 objects, 0 would fail\n"), twoDocs.toString());
      assertThrows(InvalidGroupTypeException.class, () -> b.bean(GroupTypeService.class).getGroupType(1L));

      try (InputStream in = new FileInputStream(both.toFile())) {
        ImportDetailsWithErrorsAndIdMap imported = importFacade(b).doImport(in, "both.zip", b.sc(), US);
        assertEquals(2, imported.getNumImported());
      }
      assertEquals(TYPE_UUID, b.bean(GroupTypeService.class).getGroupType(1L).getUuid());
    }
  }

  @Test
  void aZipThatIsNoPackageOrComesFromANewerServerIsRefused() throws Exception {
    Path unknownFolder = zip(dir.resolve("unknown.zip"), "notAType/x.xml", "<x/>");
    Path newer = zip(dir.resolve("newer.zip"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nAppian-Version: 99.1.0.0\n\n");
    try (TestHost b = TestHost.start()) {
      assertThrows(InvalidPackageException.class, () -> new XmlZipImportDriver(b.sc(), unknownFolder.toString()));
      InvalidPackageException tooNew = assertThrows(InvalidPackageException.class, () -> new XmlZipImportDriver(b.sc(), newer.toString()));
      assertEquals(ErrorCode.IX_INVALID_PACKAGE_UNSUPPORTED_VERSION, tooNew.getErrorCode());
      assertEquals("The package was made by version 99.1.0.0, which is newer than the version of this server (17.4.0.0).", tooNew.getMessage());
      try (InputStream in = new FileInputStream(newer.toFile())) {
        assertEquals(ErrorCode.IX_INVALID_PACKAGE_UNSUPPORTED_VERSION,
            assertThrows(InvalidPackageException.class, () -> b.importExportService().importPackage(in)).getErrorCode());
      }

      ImportFacade facade = importFacade(b);
      Long unknownDoc = upload(b, Files.readAllBytes(unknownFolder), "unknown", "zip");
      Long textDoc = upload(b, "no package".getBytes(StandardCharsets.UTF_8), "notes", "txt");
      Long plainProperties = upload(b, "group.x.name=1".getBytes(StandardCharsets.UTF_8), "plain", "properties");
      assertEquals(ImportFailure.INVALID_PACKAGE, assertThrows(ImportFacadeException.class,
          () -> facade.importOperation().setPackageDoc(unknownDoc).doImport()).getFailure());
      assertEquals(ImportFailure.INVALID_PACKAGE, assertThrows(ImportFacadeException.class,
          () -> facade.importOperation().setPackageDoc(textDoc)).getFailure());
      assertEquals(ImportFailure.INVALID_SECONDARY_PACKAGE, assertThrows(ImportFacadeException.class,
          () -> facade.importOperation().setPackageDoc(unknownDoc).setSecondaryPackageDoc(textDoc)).getFailure());
      assertEquals(ImportFailure.INVALID_PARAMETER_FILE, assertThrows(ImportFacadeException.class,
          () -> facade.importOperation().setPackageDoc(unknownDoc).setPropertiesDoc(plainProperties).doInspect()).getFailure());
      assertEquals(ImportFailure.INVALID_PARAMETER_FILE, assertThrows(ImportFacadeException.class,
          () -> facade.importOperation().setPackageDoc(unknownDoc).setPropertiesDoc(textDoc).doImport()).getFailure());
    }
  }
}

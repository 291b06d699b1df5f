/*
 * Exports custom datatypes from one host once into two packages on disk: a full one with Address,
 * Phone and Person, and one with Person alone. Each test starts fresh hosts and imports or
 * inspects those packages or altered copies of them. After each step a test compares the host's
 * custom datatypes, rendered as strings, with an earlier snapshot, which shows whether anything
 * was created or changed. rewrite makes the altered copies by replacing text in one XSD entry. The
 * tests cover a structural change, a missing reference and broken XSDs. The import and inspect
 * results are checked by searching their strings for substrings.
 */
package com.torneno.ix.data;

import static com.torneno.type.AppianTypeLong.GROUP;
import static com.torneno.type.AppianTypeLong.RECORD;
import static com.torneno.type.AppianTypeLong.STRING;
import static com.torneno.type.AppianTypeLong.USERNAME;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.host.TestHost;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.ExtendedTypeServiceImpl;
import com.torneno.type.config.xsd.DatatypeXsdRefsHelper;
import com.torneno.type.util.DatatypeUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NodeList;

/** Datatypes go out as XSDs with the datatypes they reference and come back in through DatatypeHaul. */
class DatatypePackageTest {
  /**
   * Address and Person share a namespace, Phone uses another, and Customer is only ever made
   * inside a host and is never exported.
   */
  private static final QName ADDRESS = new QName("urn:a", "Address");
  private static final QName PERSON = new QName("urn:a", "Person");
  private static final QName PHONE = new QName("urn:b", "Phone");
  private static final QName CUSTOMER = new QName("urn:c", "Customer");
  /**
   * Entry names are "datatype/" plus the URL-encoded "{namespace}local name" plus ".xsd", so
   * {urn:a}Address becomes %7Burn%3Aa%7DAddress.
   */
  private static final String ADDRESS_XSD = "datatype/%7Burn%3Aa%7DAddress.xsd";
  private static final String PERSON_XSD = "datatype/%7Burn%3Aa%7DPerson.xsd";
  private static final String PHONE_XSD = "datatype/%7Burn%3Ab%7DPhone.xsd";

  @TempDir
  static Path dir;
  private static Path full;
  private static Path personOnly;

  /** Person has a field of Address (same namespace), a list of Phone (another namespace) and fields of the platform's
   * User and Group. */
  @BeforeAll
  static void exportFromAHost() throws Exception {
    full = dir.resolve("datatypes.zip");
    personOnly = dir.resolve("person.zip");
    try (TestHost a = TestHost.start()) {
      ExtendedTypeServiceImpl ts = types(a);
      Datatype address = create(ts, ADDRESS, "street", STRING);
      Datatype phone = create(ts, PHONE, "number", STRING);
      // Address is referenced by its id, Phone by its list type id, and the owner and team fields
      // use the platform's user name and group types.
      Datatype person = create(ts, PERSON, "name", STRING, "address", address.getId(), "phones", phone.getList(),
          "owner", USERNAME, "team", GROUP);
      a.export(ids(address, phone, person), full);
      // This package lacks Address and Phone, which makes the unresolved-reference case in a later
      // test.
      a.export(ids(person), personOnly);
    }
  }

  @Test
  void roundTripCreatesTheDatatypesWithTheirReferencesInAFreshHostAndAReimportChangesNothing() throws Exception {
    Map<String, String> entries = entries(full);
    // Only datatype XSDs are counted; META-INF entries are excluded.
    assertEquals(new HashSet<>(Arrays.asList(ADDRESS_XSD, PERSON_XSD, PHONE_XSD)), objectEntries(entries));
    // Person's XSD points at both custom types it uses and at the platform's User and Group types
    // behind USERNAME and GROUP.
    assertEquals(new HashSet<>(Arrays.asList(ADDRESS, PHONE, new QName(ExtendedTypeServiceImpl.NS, "User"),
        new QName(ExtendedTypeServiceImpl.NS, "Group"))), referencedQNames(entries.get(PERSON_XSD)));

    try (TestHost b = TestHost.start()) {
      ExtendedTypeServiceImpl ts = types(b);
      List<String> empty = customTypes(ts);
      // Inspection reports what would be created, yet the snapshot after it must equal the empty
      // one taken before.
      String inspected = inspect(b, full);
      assertTrue(inspected.contains("created [{urn:a}Address") && inspected.contains("failed []"), inspected);
      assertEquals(empty, customTypes(ts));

      String imported = importPackage(b, full);
      assertTrue(imported.contains("failed []"), imported);
      Datatype address = ts.getTypeByQualifiedName(ADDRESS);
      Datatype phone = ts.getTypeByQualifiedName(PHONE);
      Datatype person = ts.getTypeByQualifiedName(PERSON);
      // Field names, order and types come back, with the references bound to host b's ids for
      // Address and the Phone list.
      assertEquals(Arrays.asList(new NamedTypedValue("name", STRING), new NamedTypedValue("address", address.getId()),
          new NamedTypedValue("phones", phone.getList()), new NamedTypedValue("owner", USERNAME),
          new NamedTypedValue("team", GROUP)), Arrays.asList(person.getInstanceProperties()));
      assertFalse(person.hasFlag(Datatype.FLAG_IMPORTING));

      List<String> afterImport = customTypes(ts);
      // A second import of the same package must leave every id, flag and field as they were.
      String again = importPackage(b, full);
      assertTrue(again.contains("failed []"), again);
      assertEquals(afterImport, customTypes(ts));
    }
  }

  @Test
  void aStructuralChangeIsRefusedWithoutDatatypeEditingAndMakesNewVersionsWithIt() throws Exception {
    // Adds a city field after street in Address.
    Path changed = rewrite(full, ADDRESS_XSD, "</xsd:sequence>", "<xsd:element name=\"city\" type=\"xsd:string\"/></xsd:sequence>");
    try (TestHost h = TestHost.start()) {
      ExtendedTypeServiceImpl ts = types(h);
      importPackage(h, full);
      List<String> imported = customTypes(ts);
      String refused = importPackage(h, changed);
      // Without the datatype-editing setting, the changed Address clashes with the existing one
      // and the host keeps its datatypes unchanged.
      assertTrue(refused.contains("(TYPE_IMPORT_PRE_EXISTING_TYPE)"), refused);
      assertEquals(imported, customTypes(ts));
    }
    try (TestHost h = TestHost.startWith("ix.host.dte.datatypes", "true")) {
      ExtendedTypeServiceImpl ts = types(h);
      importPackage(h, full);
      Datatype address = ts.getTypeByQualifiedName(ADDRESS);
      Datatype phone = ts.getTypeByQualifiedName(PHONE);
      // Customer exists only in this host and uses Address, so it shows how users outside the
      // package are handled.
      Long customer = create(ts, CUSTOMER, "home", address.getId()).getId();
      List<String> imported = customTypes(ts);
      // Inspecting the changed package must not make versions.
      inspect(h, changed);
      assertEquals(imported, customTypes(ts));
      String updated = importPackage(h, changed);
      assertTrue(updated.contains("failed []"), updated);
      Datatype newAddress = ts.getTypeByQualifiedName(ADDRESS);
      // The change makes a new Address with a new id; city is the second field, after street, and
      // the old id is listed as its deactivated version.
      assertNotEquals(address.getId(), newAddress.getId());
      assertEquals("city", newAddress.getInstanceProperties()[1].getName());
      assertArrayEquals(new Long[] {address.getId()}, ts.getDeactivatedVersions(newAddress.getId()));
      assertTrue(DatatypeUtils.isDeactivated(ts.getType(address.getId())));
      // The users of Address, in the package or only in this host, are new versions that point at the new Address
      assertEquals(newAddress.getId(), ts.getTypeByQualifiedName(PERSON).getInstanceProperties()[1].getInstanceType());
      Datatype newCustomer = ts.getTypeByQualifiedName(CUSTOMER);
      assertEquals(newAddress.getId(), newCustomer.getInstanceProperties()[0].getInstanceType());
      assertArrayEquals(new Long[] {customer}, ts.getDeactivatedVersions(newCustomer.getId()));
      // Phone was not changed, so its string form, id included, is the same as before.
      assertEquals(phone.toString(), ts.getTypeByQualifiedName(PHONE).toString());

      List<String> versioned = customTypes(ts);
      // Importing the same changed package again makes no further versions.
      importPackage(h, changed);
      assertEquals(versioned, customTypes(ts));
    }
  }

  @Test
  void anUnresolvedReferenceOrAMalformedXsdFailsTheImportAndLeavesTheHostUnchanged() throws Exception {
    // Removing the closing sequence tag leaves Address's entry as XML that cannot be parsed.
    Path notXml = rewrite(full, ADDRESS_XSD, "</xsd:sequence>", "");
    // The street field now names a type that no XSD defines.
    Path undefinedType = rewrite(full, ADDRESS_XSD, "type=\"xsd:string\"", "type=\"tns:Street\"");
    try (TestHost h = TestHost.start()) {
      ExtendedTypeServiceImpl ts = types(h);
      List<String> empty = customTypes(ts);

      // The package has Person without Address, and this empty host has no Address either.
      String unresolved = importPackage(h, personOnly);
      assertTrue(unresolved.contains("The referenced datatype \"{urn:a}Address\" could not be found")
          && unresolved.contains("(BINDING_UNRESOLVED_REF)"), unresolved);
      assertEquals(empty, customTypes(ts));

      String unreadable = importPackage(h, notXml);
      assertTrue(unreadable.contains("The XML of the datatype \"{urn:a}Address\" could not be read"), unreadable);
      assertEquals(empty, customTypes(ts));

      String invalid = importPackage(h, undefinedType);
      assertTrue(invalid.contains("The XSD is not valid") && invalid.contains("is unresolved"), invalid);
      assertEquals(empty, customTypes(ts));
    }
  }

  private static ExtendedTypeServiceImpl types(TestHost host) {
    return (ExtendedTypeServiceImpl) host.bean(ExtendedTypeService.class);
  }

  /** A record datatype made through the type service, with fields as name, type id pairs. */
  private static Datatype create(ExtendedTypeServiceImpl ts, QName name, Object... fields) {
    Datatype dt = ts.create(name, RECORD, 0);
    // Fields come in name, type id pairs, so ten arguments give five properties; a last unpaired
    // argument is dropped by the integer division.
    NamedTypedValue[] properties = new NamedTypedValue[fields.length / 2];
    for (int i = 0; i < properties.length; i++) {
      properties[i] = new NamedTypedValue((String) fields[2 * i], (Long) fields[2 * i + 1]);
    }
    dt.setInstanceProperties(properties);
    // The datatype is updated with its fields and then read back, so callers get the stored state,
    // such as the list id used for Phone.
    ts.update(dt);
    return ts.getType(dt.getId());
  }

  private static LocalIdMap ids(Datatype... datatypes) {
    LocalIdMap ids = new LocalIdMap();
    for (Datatype dt : datatypes) {
      ids.get(Type.DATATYPE).add(dt.getId());
    }
    return ids;
  }

  /** The custom datatypes of the host, as their ids, names, flags and fields read. */
  private static List<String> customTypes(ExtendedTypeServiceImpl ts) {
    // System types are filtered out, so the list holds only the datatypes the tests made or
    // imported.
    return ts.all().stream().filter(dt -> !dt.isSystemType()).map(Datatype::toString).collect(Collectors.toList());
  }

  private static String importPackage(TestHost host, Path zip) throws Exception {
    try (InputStream in = Files.newInputStream(zip)) {
      return host.importExportService().importPackage(in).toString();
    }
  }

  private static String inspect(TestHost host, Path zip) throws Exception {
    try (InputStream in = Files.newInputStream(zip)) {
      return host.importExportService().inspectPackage(in).toString();
    }
  }

  private static Map<String, String> entries(Path zip) throws Exception {
    // A TreeMap orders entries by name, so rewrite writes its copy in sorted order.
    Map<String, String> entries = new TreeMap<>();
    try (ZipFile zipFile = new ZipFile(zip.toFile())) {
      for (ZipEntry entry : Collections.list(zipFile.entries())) {
        entries.put(entry.getName(), new String(zipFile.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return entries;
  }

  private static Set<String> objectEntries(Map<String, String> entries) {
    return entries.keySet().stream().filter(name -> !name.startsWith("META-INF/")).collect(Collectors.toSet());
  }

  /** The datatypes that an XSD includes or imports, by the qualified names of their schema locations. */
  private static Set<QName> referencedQNames(String xsd) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Set<QName> names = new HashSet<>();
    // The XSD is parsed once per directive, and the schemaLocation of every include and every
    // import element in the XML Schema namespace is gathered.
    for (String directive : new String[] {"include", "import"}) {
      NodeList nodes = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xsd.getBytes(StandardCharsets.UTF_8)))
          .getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", directive);
      for (int i = 0; i < nodes.getLength(); i++) {
        // The schema location is converted back to the qualified name of the datatype it refers
        // to.
        names.add(DatatypeXsdRefsHelper.toDatatypeQName(((org.w3c.dom.Element) nodes.item(i)).getAttribute("schemaLocation")));
      }
    }
    return names;
  }

  /** A copy of the package with one text replaced in one of its entries. */
  private static Path rewrite(Path zip, String entryName, String text, String replacement) throws Exception {
    // createTempFile gives each copy its own name in the shared directory, so several rewrites of
    // the same package do not overwrite each other.
    Path copy = Files.createTempFile(dir, "changed", ".zip");
    try (OutputStream out = Files.newOutputStream(copy); ZipOutputStream zipOut = new ZipOutputStream(out)) {
      for (Map.Entry<String, String> entry : entries(zip).entrySet()) {
        String content = entry.getValue();
        if (entry.getKey().equals(entryName)) {
          // The text must be present, so a replacement that matches nothing fails here rather than
          // yielding an unchanged package.
          assertTrue(content.contains(text), content);
          // String.replace changes every occurrence of the text in that entry, not just the first.
          content = content.replace(text, replacement);
        }
        zipOut.putNextEntry(new ZipEntry(entry.getKey()));
        zipOut.write(content.getBytes(StandardCharsets.UTF_8));
      }
    }
    return copy;
  }
}

/*
 * Runs IxStart's main as a command line would, importing the example package and exporting what
 * that created within one run, then checks the printed results and that the export holds the same
 * object entries. A second test checks that parse throws on bad requests.
 */
package com.torneno.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IxStartTest {
  /**
   * Path relative to the working directory the tests run in.
   */
  private static final String EXAMPLE = "example/example-package.zip";

  /**
   * Object entries of a package without META-INF/, in a sorted set, so two packages compare
   * whatever their entry order.
   */
  private static Set<String> objectEntries(String zip) throws Exception {
    Set<String> names = new TreeSet<>();
    try (ZipFile zipFile = new ZipFile(zip)) {
      for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
        if (!entry.getName().startsWith("META-INF/")) {
          names.add(entry.getName());
        }
      }
    }
    return names;
  }

  @Test
  void importsTheExamplePackageThenExportsWhatItCreatedUnderTheSameUuids(@TempDir Path dir) throws Exception {
    String exported = dir.resolve("exported.zip").toString();
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // main prints to System.out, so the stream is swapped for a buffer and restored in finally
    // even if main throws.
    PrintStream out = System.out;
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      // Requests run in order: the export names the ids the import has just given the example's
      // group type, group and folder on a fresh host.
      IxStart.main(new String[] {"import", EXAMPLE, "export", exported, "groupType:1", "group:1", "content:3"});
    } finally {
      System.setOut(out);
    }
    String text = printed.toString("UTF-8");
    assertTrue(text.contains("created [Team [type 12, id 1, uuid 78c12c0f-42b0-45d5-930f-5adc99db214d], "
        + "Example Team [type 5, id 1, uuid d7dfe043-0a57-422c-96f3-4973180e1bef], "
        + "Example Folder [type 41, id 3, uuid 8884cf62-2197-433f-a5f6-5d1f1664b839]]"), text);
    assertTrue(text.contains("failed []"), text);
    assertTrue(text.contains("Successful (3):"), text);
    // matches needs the whole text, so the index line must be the last printed; its count must be
    // 3 to 9 or have two or more digits.
    assertTrue(text.matches("(?s).*== impact-analysis index: ([3-9]|\\d\\d+) entries\\R"), text); // the objects, caught up
    // Identical entry names show the export kept the example's uuids.
    assertEquals(objectEntries(EXAMPLE), objectEntries(exported));
  }

  /**
   * Each bad request, an unknown verb, a package file that does not exist and an unknown type
   * prefix, is refused by parse alone, without a host.
   */
  @Test
  void refusesAnUnknownRequestOrAMissingFileBeforeStarting() {
    assertThrows(IllegalArgumentException.class, () -> IxStart.parse(new String[] {"frobnicate", EXAMPLE}));
    assertThrows(IllegalArgumentException.class, () -> IxStart.parse(new String[] {"import", "no/such/package.zip"}));
    assertThrows(IllegalArgumentException.class, () -> IxStart.parse(new String[] {"export", "out.zip", "noSuchType:1"}));
  }
}

/*
 * Drives imports, an export, an inspection and the activity listing through an IxStart bound to a
 * started host, then reads the activity records back through IxActivityService. Records become
 * name-to-value maps by pairing the record type's property names with its value array, and
 * logDocument parses the printed log id so a record can be matched to the import that produced it.
 * Each test starts and closes its own host.
 */
package com.torneno.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.dl.query.GenericQuery;
import com.appian.dl.query.PagingInfo;
import com.appian.dl.query.SortInfo;
import com.appian.dl.repo.QueryResult;
import com.torneno.ix.activity.IxActivityAction;
import com.torneno.ix.activity.IxActivityService;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.IxActivityInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The activity log of imports, recorded by the start's ImportExportServiceImpl and read through IxActivityService. */
class IxActivityLogTest {
  /**
   * Path relative to the working directory; the first test's checks show the example import
   * expects and imports three objects.
   */
  private static final String EXAMPLE = "example/example-package.zip";
  /**
   * Set as a system property; the last test sets it before starting the host and clears it in
   * finally, because system properties outlive a test.
   */
  private static final String MAXIMUM_HISTORY = "conf.ix.activity.internal.MAXIMUM_HISTORY";

  /** Runs the requests through the start against the host; answers what they print. */
  private static String run(IxStart start, String... request) throws Exception {
    // The PrintStream autoflushes and writes UTF-8, so the captured bytes decode back with the
    // same charset.
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    start.run(List.of(request), new PrintStream(printed, true, StandardCharsets.UTF_8));
    return printed.toString(StandardCharsets.UTF_8);
  }

  /** The fields of a record by name. */
  private static Map<String, Object> fields(AnnotationConfigApplicationContext host, IxActivityInfo info) {
    // Relies on the record's value being an Object[] in the order of the type's instance
    // properties, so index i of one names index i of the other.
    TypedValue value = info.toTypedValue();
    NamedTypedValue[] properties = host.getBean(ExtendedDataTypeProvider.class).getType(value.getInstanceType()).getInstanceProperties();
    Map<String, Object> fields = new LinkedHashMap<>();
    for (int i = 0; i < properties.length; i++) {
      fields.put(properties[i].getName(), ((Object[]) value.getValue())[i]);
    }
    return fields;
  }

  /**
   * Reduces records to their package names in order, so record lists from different queries
   * compare with equals.
   */
  private static List<Object> packagesOf(AnnotationConfigApplicationContext host, List<IxActivityInfo> infos) {
    List<Object> names = new ArrayList<>();
    infos.forEach(info -> names.add(fields(host, info).get("packageName")));
    return names;
  }

  /**
   * Finds the first "log document N" in the printed text and fails the test if there is none.
   */
  private static Long logDocument(String printedImport) {
    Matcher m = Pattern.compile("log document (\\d+)").matcher(printedImport);
    assertTrue(m.find(), printedImport);
    return Long.valueOf(m.group(1));
  }

  @Test
  void importsAreRecordedAndListedNewestFirstFilteredCountedAndDeleted(@TempDir Path dir) throws Exception {
    try (AnnotationConfigApplicationContext host = IxStart.startHost()) {
      IxStart start = new IxStart(host);
      String types = dir.resolve("types.zip").toString();
      // Order matters: the export names group type 1, which the example import has just created,
      // and the second import reads that export; only the two imports are recorded.
      Long exampleLog = logDocument(run(start, "import", EXAMPLE));
      run(start, "export", types, "groupType:1");
      Long typesLog = logDocument(run(start, "import", types));

      IxActivityService activity = host.getBean(IxActivityService.class);
      assertEquals(2, activity.getActivityCount());
      List<IxActivityInfo> newestFirst = activity.getActivities(10);
      Map<String, Object> newest = fields(host, newestFirst.get(0));
      Map<String, Object> oldest = fields(host, newestFirst.get(1));
      // The newest record is the second import: the username comes from the start's service
      // context, one object was expected and one succeeded, and its log id is the one printed.
      assertEquals(List.of(start.serviceContextProvider.get().getName(), "import", 1L, 1L, typesLog),
          List.of(newest.get("username"), newest.get("action"), newest.get("numExpected"), newest.get("numSuccess"), newest.get("logId")));
      assertEquals(List.of(3L, 3L, exampleLog), List.of(oldest.get("numExpected"), oldest.get("numSuccess"), oldest.get("logId")));
      assertTrue(((String) newest.get("packageName")).startsWith("ImportExportService Import "));
      assertTrue(((Date) newest.get("timestamp")).after((Date) oldest.get("timestamp")));
      String printed = run(start, "activity");
      // The printed listing starts with the record count and then the newest record's id.
      assertTrue(printed.startsWith("== activity\n2 records\nIxActivityInfo[" + newest.get("id") + ", "), printed);

      // A limit of 1 returns only the newest record; filtering by IMPORT returns both in the same
      // order; there are no EXPORT records although an export ran.
      assertEquals(packagesOf(host, newestFirst.subList(0, 1)), packagesOf(host, activity.getActivities(1)));
      assertEquals(packagesOf(host, newestFirst), packagesOf(host, activity.getActivitiesByAction(IxActivityAction.IMPORT, 10)));
      assertTrue(activity.getActivitiesByAction(IxActivityAction.EXPORT, 10).isEmpty());
      // A query for numSuccess equal to 3 matches only the example import, the older record.
      QueryResult<IxActivityInfo> threeObjects = activity.getActivitiesByQuery(GenericQuery.builder()
          .criteria(GenericQuery.GenericBuilder.FilterOpLiteral.eq("numSuccess", new TypedValue(AppianTypeLong.INTEGER, 3L)))
          .page(new PagingInfo(0, 10, new SortInfo[0])).build());
      assertEquals(1, threeObjects.getTotalCount());
      assertEquals(packagesOf(host, newestFirst.subList(1, 2)), packagesOf(host, threeObjects.getResults()));

      // After deleteAll both the count and a listing come back empty.
      activity.deleteAll();
      assertEquals(0, activity.getActivityCount());
      assertTrue(activity.getActivities(10).isEmpty());
    }
  }

  /**
   * Inspecting reports a result like an import does but leaves no activity record.
   */
  @Test
  void inspectingRecordsNothing() throws Exception {
    try (AnnotationConfigApplicationContext host = IxStart.startHost()) {
      IxStart start = new IxStart(host);
      assertTrue(run(start, "inspect", EXAMPLE).contains("failed []"));
      assertEquals(0, host.getBean(IxActivityService.class).getActivityCount());
    }
  }

  @Test
  void recordsOlderThanTheMaximumHistoryAreGone() throws Exception {
    // One second of history is set before the host starts; the 1.1 s sleep makes the first record
    // older than that when the second import is recorded, so only the second remains, identified
    // by its log id.
    System.setProperty(MAXIMUM_HISTORY, "1s");
    try (AnnotationConfigApplicationContext host = IxStart.startHost()) {
      IxStart start = new IxStart(host);
      IxActivityService activity = host.getBean(IxActivityService.class);
      run(start, "import", EXAMPLE);
      assertEquals(1, activity.getActivityCount());
      Thread.sleep(1100);
      Long recent = logDocument(run(start, "import", EXAMPLE));
      assertEquals(1, activity.getActivityCount());
      assertEquals(recent, fields(host, activity.getActivities(10).get(0)).get("logId"));
    } finally {
      System.clearProperty(MAXIMUM_HISTORY);
    }
  }
}

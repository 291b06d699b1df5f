/* Stand-in for the server platform (not part of ix): the start. It does the platform's part and no more: it builds the
 * host's Spring context from ix's spring/IxSpringConfig and spring/IxActivitySpringConfig (with the platform stand-in
 * configs they import), creates ImportFacade, ExportFacade and ImportExportServiceImpl as the platform does, and hands
 * them the requests of its command line, in order, printing what each returns:
 *   import FILE [PROPERTIES]   inspect FILE [PROPERTIES]   export FILE TYPE:ID[,ID...] [TYPE:ID[,ID...] ...]   activity
 * (activity: the activity log of the imports, IxActivityService, newest first).
 * The host replicates its objects into the impact-analysis index in the background (IaSpringContextListener); before it
 * stops, the start waits until the index has caught up with the requests and prints how many entries it holds.
 * An export whose objects take import parameters (data sources, credentials) also writes the parameters file beside the
 * package (FILE with .properties for .zip). */
package com.torneno.host;

import com.appian.dl.repo.cdt.CdtRepo;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.persistence.search.SearchServerConfiguration;
import com.torneno.ix.ExportFacade;
import com.torneno.ix.ExportResult;
import com.torneno.ix.ImportExportServiceImpl;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.IxFolder;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.ix.activity.IxActivityService;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.ix.analysis.IaSink;
import com.torneno.ix.spring.IxActivitySpringConfig;
import com.torneno.ix.spring.IxSpringConfig;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.ExtendedDataTypeProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class IxStart {
  /** How often the host replicates into the impact-analysis index: every half second in the start, unless set. */
  private static final String REPLICATION_INTERVAL = "conf.searchserver." + SearchServerConfiguration.REPLICATION_INTERVAL_MS;

  final ImportExportServiceImpl importExportService;
  final IxActivityService ixActivityService;
  final ExportFacade exportFacade = new ExportFacade();
  final ContentService contentService;
  final ServiceContextProvider serviceContextProvider;
  final Long ixFolderId;

  public IxStart(AnnotationConfigApplicationContext host) {
    serviceContextProvider = host.getBean(ServiceContextProvider.class);
    LegacyServiceProvider legacyServiceProvider = host.getBean(LegacyServiceProvider.class);
    ImportFacade importFacade = new ImportFacade(legacyServiceProvider, serviceContextProvider, host.getBean(Cryptographer.class));
    ixActivityService = host.getBean(IxActivityService.class);
    importExportService = new ImportExportServiceImpl(serviceContextProvider, legacyServiceProvider, importFacade,
        ixActivityService, host.getBean(ExtendedDataTypeProvider.class));
    contentService = legacyServiceProvider.getContentService();
    ixFolderId = host.getBean(IxFolder.class).getId();
  }

  public static AnnotationConfigApplicationContext startHost() {
    return new AnnotationConfigApplicationContext(IxSpringConfig.class, IxActivitySpringConfig.class);
  }

  public static void main(String[] args) throws Exception {
    List<List<String>> requests;
    try {
      requests = parse(args);
    } catch (IllegalArgumentException e) {
      System.err.println(e.getMessage());
      System.exit(2);
      return;
    }
    boolean startsInterval = System.getProperty(REPLICATION_INTERVAL) == null;
    if (startsInterval) {
      System.setProperty(REPLICATION_INTERVAL, "500");
    }
    try (AnnotationConfigApplicationContext host = startHost()) {
      IxStart start = new IxStart(host);
      for (List<String> request : requests) {
        start.run(request, System.out);
      }
      awaitIndex(host, System.out);
    } finally {
      if (startsInterval) {
        System.clearProperty(REPLICATION_INTERVAL);
      }
    }
  }

  /** Waits (up to a minute) until the host's background replication has brought the impact-analysis index up to date
   * with every change made so far, and prints how many entries it holds (or why it is not up to date). */
  private static void awaitIndex(AnnotationConfigApplicationContext host, PrintStream out) throws InterruptedException {
    IaSink sink = host.getBean(IaSink.class);
    Set<String> sources = host.getBean(IaReplicator.class).getSourceKeys();
    long since = System.currentTimeMillis();
    while (true) {
      try {
        sink.requireUpToDate(sources, System.currentTimeMillis() - since, TimeUnit.MILLISECONDS);
        out.println("== impact-analysis index: " + host.getBean(IxSpringConfig.BEAN_NAME_IA_CDT_REPO, CdtRepo.class).count()
            + " entries");
        return;
      } catch (IllegalStateException e) {
        if (System.currentTimeMillis() - since > 60000) {
          out.println("== impact-analysis index: " + e.getMessage());
          return;
        }
        Thread.sleep(100);
      }
    }
  }

  /** Splits the command line into requests; a request that is not understood, or names a missing file, is refused. */
  static List<List<String>> parse(String[] args) {
    List<List<String>> requests = new ArrayList<>();
    for (String arg : args) {
      if (Arrays.asList("import", "inspect", "export", "activity").contains(arg)) {
        requests.add(new ArrayList<>(Arrays.asList(arg)));
      } else if (requests.isEmpty()) {
        throw new IllegalArgumentException("Unknown request: " + arg + " (use import FILE [PROPERTIES], inspect FILE [PROPERTIES], export FILE TYPE:ID[,ID...], activity)");
      } else {
        requests.get(requests.size() - 1).add(arg);
      }
    }
    for (List<String> request : requests) {
      String word = request.get(0);
      boolean export = word.equals("export");
      int min = export ? 3 : word.equals("activity") ? 1 : 2;
      int max = export ? Integer.MAX_VALUE : word.equals("activity") ? 1 : 3;
      if (request.size() < min || request.size() > max) {
        throw new IllegalArgumentException("Wrong arguments for " + word + ": " + request.subList(1, request.size()));
      }
      for (String file : export ? request.subList(2, request.size()) : request.subList(1, request.size())) {
        if (export) {
          addIds(new LocalIdMap(), file);
        } else if (!new File(file).isFile()) {
          throw new IllegalArgumentException("No such file: " + file);
        }
      }
    }
    return requests;
  }

  public void run(List<String> request, PrintStream out) throws Exception {
    out.println("== " + String.join(" ", request));
    switch (request.get(0)) {
      case "import":
      case "inspect":
        try (InputStream pkg = new FileInputStream(request.get(1));
            InputStream properties = request.size() > 2 ? new FileInputStream(request.get(2)) : null) {
          out.println(request.get(0).equals("import") ? importExportService.importPackage(pkg, properties)
              : importExportService.inspectPackage(pkg, properties));
        }
        break;
      case "activity":
        long count = ixActivityService.getActivityCount();
        out.println(count + " records");
        ixActivityService.getActivities((int) count).forEach(out::println);
        break;
      default:
        export(request.get(1), request.subList(2, request.size()), out);
    }
  }

  private void export(String file, List<String> specs, PrintStream out) throws Exception {
    LocalIdMap ids = new LocalIdMap();
    for (String spec : specs) {
      addIds(ids, spec);
    }
    ExportResult result = exportFacade.export(ids, contentService, serviceContextProvider.get(), ixFolderId, new File(file).getName());
    Files.copy(Paths.get(contentService.getInternalFilename(result.getZipDocument().getId())), Paths.get(file),
        StandardCopyOption.REPLACE_EXISTING);
    out.println(new String(Files.readAllBytes(Paths.get(contentService.getInternalFilename(result.getLogDocument().getId()))), "UTF-8"));
    if (result.getParametersDocument().isPresent()) {
      Path parameters = Paths.get(file.replaceFirst("(\\.zip)?$", ".properties"));
      Files.copy(Paths.get(contentService.getInternalFilename(result.getParametersDocument().get().getId())), parameters,
          StandardCopyOption.REPLACE_EXISTING);
      out.println("Import parameters: " + parameters);
    }
  }

  /** Adds the ids of a TYPE:ID[,ID...] spec, with the type's id class. */
  private static void addIds(LocalIdMap ids, String spec) {
    int colon = spec.indexOf(':');
    Type<?, ?, ?> type = colon < 0 ? null : Type.get(spec.substring(0, colon));
    try {
      addIds(ids, type, spec.substring(colon + 1).split(","));
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("Not TYPE:ID[,ID...] with a known type and its ids: " + spec);
    }
  }

  private static <H extends com.torneno.ix.Haul<I, U>, I, U> void addIds(LocalIdMap ids, Type<H, I, U> type, String[] values) {
    Set<I> set = ids.get(type);
    for (String value : values) {
      set.add(type.getIdClass().cast(type.getIdClass() == Long.class ? Long.valueOf(value) : value));
    }
  }
}

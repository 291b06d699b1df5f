package com.torneno.host;

import com.torneno.ix.ExportResult;
import com.torneno.ix.ImportExportServiceImpl;
import com.torneno.ix.LocalIdMap;
import com.torneno.services.ServiceContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** A host started as the start starts it, for tests: its beans, and export into / import from zip files. */
public final class TestHost implements AutoCloseable {
  /**
   * Every TestHost starts its own context; close() shuts it.
   */
  private final AnnotationConfigApplicationContext context = IxStart.startHost();
  private final IxStart start = new IxStart(context);

  public static TestHost start() {
    return new TestHost();
  }

  /** A host started with one setting of the host (a system property that its start reads), cleared again after. */
  public static TestHost startWith(String setting, String value) {
    // The property is cleared as soon as the host has started, even if starting throws. The start
    // reads it only while starting, so later hosts do not see it.
    System.setProperty(setting, value);
    try {
      return new TestHost();
    } finally {
      System.clearProperty(setting);
    }
  }

  public <T> T bean(Class<T> type) {
    return context.getBean(type);
  }

  /** The importing user's service context, as the platform gives it. */
  public ServiceContext sc() {
    return start.serviceContextProvider.get();
  }

  public ImportExportServiceImpl importExportService() {
    return start.importExportService;
  }

  /** Exports the objects through ExportFacade, as the start does, and copies the package to zip. */
  public ExportResult export(LocalIdMap ids, Path zip) throws Exception {
    // The package is stored as a document in the host's ix folder under the zip's file name. It is
    // then copied out to zip, replacing any file there.
    ExportResult result = start.exportFacade.export(ids, start.contentService, sc(), start.ixFolderId, zip.getFileName().toString());
    Files.copy(Paths.get(start.contentService.getInternalFilename(result.getZipDocument().getId())), zip,
        StandardCopyOption.REPLACE_EXISTING);
    return result;
  }

  /** The text of a document of this host (an export or import log). */
  public String documentText(Long documentId) throws Exception {
    // Reads the stored file of the document and decodes it as UTF-8.
    return new String(Files.readAllBytes(Paths.get(start.contentService.getInternalFilename(documentId))), "UTF-8");
  }

  @Override
  public void close() {
    context.close();
  }
}

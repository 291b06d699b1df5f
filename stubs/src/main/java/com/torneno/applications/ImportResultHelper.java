/* Stand-in for the server platform (not part of ix): turns the results of an ix import driver into ImportDetails and
 * writes the import log (transport summary and trace) as a text document in the ix system folder. */
package com.torneno.applications;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.IxFolder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.knowledge.Document;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class ImportResultHelper {
  private static final String LOG_SUFFIX = " Import Log";
  private static final String LOG_EXTENSION = "txt";

  public ImportDetails getImportDetails(ImportDriver driver, String packageName, ServiceContext sc) throws AppianException {
    int numImported = driver.getTransported().size();
    int numExpected = numImported + driver.getFailed().size();
    return new ImportDetails(packageName, numExpected, numImported, writeLog(driver, packageName, sc));
  }

  public ImportDetailsWithErrorsAndIdMap getImportDetailsWithErrorsAndIdMap(ImportDriver driver, String packageName,
      ServiceContext sc) throws AppianException {
    return new ImportDetailsWithErrorsAndIdMap(getImportDetails(driver, packageName, sc), driver.getFailedLogString(false),
        driver.getTransported());
  }

  private static Long writeLog(ImportDriver driver, String packageName, ServiceContext sc) throws AppianException {
    Long folderId = ApplicationContextHolder.getBean(IxFolder.class).getId();
    Document logDoc = new Document(folderId, packageName + LOG_SUFFIX, LOG_EXTENSION);
    ContentOutputStream logDocCos = ServiceLocator.getContentService(sc).upload(logDoc, ContentConstants.UNIQUE_NONE);
    try (PrintStream out = new PrintStream(logDocCos, true, StandardCharsets.UTF_8)) {
      driver.outputTransportSummary(sc.getLocale(), out);
      driver.outputTransportTrace(sc.getLocale(), true, out);
    }
    return logDocCos.getContentId();
  }
}

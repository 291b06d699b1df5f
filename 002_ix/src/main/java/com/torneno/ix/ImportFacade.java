/*
 * Imports application packages by copying each package zip to a temporary file and running one XML
 * zip driver per file inside a composite driver, deleting the copies when the run ends. Callers
 * either pass a stream directly, or build an ImportOperation from content document ids for a
 * primary package, an optional secondary package and an optional properties document, then call
 * doImport or doInspect. A dry run uses the analysis composite driver instead of the importing
 * one. A properties document is read as text, decrypted with the Cryptographer and parsed into
 * key/value mappings, and a duplicated key is rejected.
 */
package com.torneno.ix;

import com.torneno.applications.DryRunResults;
import com.torneno.applications.ImportDetailsWithErrorsAndIdMap;
import com.torneno.applications.ImportResultHelper;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.content.util.ContentUtils;
import com.torneno.ix.ImportFacadeException.ImportFailure;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.xml.CompositeXmlImportAnalysisDriver;
import com.torneno.ix.xml.CompositeXmlImportDriver;
import com.torneno.ix.xml.XmlImportDriver;
import com.torneno.ix.xml.XmlZipImportDriver;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ImportFacade {
  private static final Logger LOG = Logger.getLogger(ImportFacade.class);
  /**
   * Only this logger's configured level is read, by getDesignerTraceLogLevel, to set the
   * diagnostics tracking level of every run.
   */
  private static final Logger DESIGNER_TRACE_LOG = Logger.getLogger("com.appian.ix.import.designer-log-trace");

  /**
   * These extensions are the single allowed extension passed to getDocument when retrieving
   * packages and properties documents.
   */
  public static final String PACKAGE_FILE_EXTENSION = "zip";
  public static final String PARAMETERS_FILE_EXTENSION = "properties";

  private final LegacyServiceProvider legacyServiceProvider;
  private final ServiceContextProvider serviceContextProvider;
  private final Cryptographer cryptographer;

  public ImportFacade(
      LegacyServiceProvider legacyServiceProvider,
      ServiceContextProvider serviceContextProvider,
      Cryptographer cryptographer
  ) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.serviceContextProvider = serviceContextProvider;
    this.cryptographer = cryptographer;
  }

  /**
   * Runs a full import with empty property mappings, then turns the finished driver into import
   * details labelled with fileName.
   */
  public ImportDetailsWithErrorsAndIdMap doImport(InputStream is, String fileName, ServiceContext sc, Locale currentLocale) throws Exception {
    ImportDriver driver = runIx(is, sc, false, Maps.<String, String>newHashMap());
    ImportResultHelper helper = new ImportResultHelper();
    ImportDetailsWithErrorsAndIdMap importDetails = helper.getImportDetailsWithErrorsAndIdMap(driver, fileName, sc);
    return importDetails;
  }

  /**
   * Set packageDoc before doImport or doInspect, because runDriver reads its internal filename and
   * name. The secondary package and properties document are optional.
   */
  public final class ImportOperation {
    private Document packageDoc;
    private Document secondaryPackageDoc;
    private Long propertiesDocId;
    /**
     * Stays null until runDriver builds it on each run; doImport and doInspect read it only after
     * that.
     */
    private ParametersFile parametersFile;

    private ImportOperation() {}

    /**
     * Only a zip document is accepted; content lookup errors become an INVALID_PACKAGE failure.
     */
    public ImportOperation setPackageDoc(Long packageDocId) throws ImportFacadeException {
      try {
        packageDoc = getDocument(packageDocId, PACKAGE_FILE_EXTENSION);
        return this;
      } catch(InvalidContentException | HasChildrenException e) {
        throw new ImportFacadeException(ImportFailure.INVALID_PACKAGE,
            ErrorCode.APP_DESIGNER_IMPORT_ZIP_FILE_ERROR, null, e);
      }
    }

    /**
     * Uses INVALID_SECONDARY_PACKAGE instead of INVALID_PACKAGE, so callers can tell which of the
     * two packages was rejected.
     */
    public ImportOperation setSecondaryPackageDoc(Long secondaryPackageDocId) throws ImportFacadeException {
      try {
        secondaryPackageDoc = getDocument(secondaryPackageDocId, PACKAGE_FILE_EXTENSION);
        return this;
      } catch(InvalidContentException | HasChildrenException e) {
        throw new ImportFacadeException(ImportFailure.INVALID_SECONDARY_PACKAGE,
            ErrorCode.APP_DESIGNER_IMPORT_ZIP_FILE_ERROR, null, e);
      }
    }

    /**
     * Only the id is stored. The document is retrieved, decrypted and parsed later, when runDriver
     * builds the ParametersFile, so a bad properties document fails at doImport or doInspect time.
     */
    public ImportOperation setPropertiesDoc(Long propertiesDocId) throws ImportFacadeException {
      this.propertiesDocId = propertiesDocId;
      return this;
    }

    public ImportDetailsWithErrorsAndIdMap doImport() throws ImportFacadeException {
      ServiceContext serviceContext = serviceContextProvider.get();
      // Must run before the lines below, since it assigns the parametersFile they read.
      ImportDriver driver = runDriver(serviceContext, false);
      ImportResultHelper helper = new ImportResultHelper();
      ImportDetailsWithErrorsAndIdMap importDetails = null;
      try {
        importDetails = helper.getImportDetailsWithErrorsAndIdMap(driver, packageDoc.getName(), serviceContext);
      } catch(AppianException e) {
        throw new ImportFacadeException(ImportFailure.INVALID_PACKAGE, ErrorCode.APP_DESIGNER_IMPORT_ZIP_FILE_ERROR,
            packageDoc, parametersFile.getParametersDoc());
      }
      importDetails.setParametersFilename(parametersFile.getParametersDocName());
      if (secondaryPackageDoc != null) {
        importDetails.setSecondaryPackageName(secondaryPackageDoc.getName());
      }
      return importDetails;
    }

    public DryRunResults doInspect() throws ImportFacadeException {
      ServiceContext serviceContext = serviceContextProvider.get();
      // True selects the analysis driver, so the packages are inspected rather than imported; the
      // results use the service context's locale.
      ImportDriver driver = runDriver(serviceContext, true);
      DryRunResults dryRunResults = new DryRunResults(driver, serviceContext.getLocale());
      dryRunResults.setParametersDocName(parametersFile.getParametersDocName());
      dryRunResults.setPackageName(packageDoc.getName());
      if (secondaryPackageDoc != null) {
        dryRunResults.setSecondaryPackageName(secondaryPackageDoc.getName());
      }
      return dryRunResults;
    }

    private ImportDriver runDriver(ServiceContext serviceContext, boolean isDryRun) throws ImportFacadeException {
      // Built first because addTempFile's error path reads parametersFile. A bad properties
      // document therefore fails before any package is copied.
      parametersFile = new ParametersFile(Optional.ofNullable(propertiesDocId), packageDoc);
      List<String> packageFilePaths = Lists.newArrayList();
      try {
        addTempFile(packageFilePaths, packageDoc.getInternalFilename() , ImportFailure.INVALID_PACKAGE);
        if (secondaryPackageDoc != null) {
          addTempFile(packageFilePaths, secondaryPackageDoc.getInternalFilename() , ImportFailure.INVALID_SECONDARY_PACKAGE);
        }
        // If copying the secondary package fails, the primary's path is already in the list and
        // the finally block still deletes it.
        try {
          ImportDriver driver = runIx(serviceContext, isDryRun, parametersFile.getPropertyMappings(), packageFilePaths);
          return driver;
        } catch(AppianException e) {
          // An AppianException is wrapped as is, keeping its own error code.
          throw new ImportFacadeException(ImportFailure.INVALID_PACKAGE, e, packageDoc, parametersFile.getParametersDoc());
        } catch(Exception e) { // ix exceptions are declared Exceptions, not AppianExceptions
          // Any other exception gets the generic zip error code, with the original kept as the
          // cause.
          throw new ImportFacadeException(ImportFailure.INVALID_PACKAGE, ErrorCode.APP_DESIGNER_IMPORT_ZIP_FILE_ERROR,
              packageDoc, parametersFile.getParametersDoc(), e);
        }
      } finally {
        // deleteTempFile skips missing files and only logs a failed delete, so cleanup does not
        // replace the exception being thrown.
        for (String packageFilePath : packageFilePaths) {
          deleteTempFile(new File(packageFilePath));
        }
      }

    }

    /**
     * Copies the stored file at fileName into a new temp file and records its absolute path, only
     * after the copy succeeds. Any failure opening or copying is reported with the given
     * importFailure, which tells primary and secondary packages apart.
     */
    public void addTempFile(final List<String> packageFilePaths, String fileName, ImportFailure importFailure) throws ImportFacadeException {
      File tempFile;
      try (InputStream inputStream = new FileInputStream(fileName)) {
        tempFile = createTempFile(inputStream);
      } catch (Exception e) {
        throw new ImportFacadeException(importFailure,
            ErrorCode.APP_DESIGNER_IMPORT_ZIP_FILE_ERROR, packageDoc,
            parametersFile.getParametersDoc(), e);
      }
      packageFilePaths.add(tempFile.getAbsolutePath());
    }
  }

  /**
   * Each call returns a new, independent operation with no documents set.
   */
  public ImportOperation importOperation() {
    return new ImportOperation();
  }

  /**
   * @deprecated use {@link #importOperation} instead.
   */
  @Deprecated
  public ImportDetailsWithErrorsAndIdMap doImport(Long packageDocId, Optional<Long> parametersDocId) throws ImportFacadeException {
    // Equivalent to the builder path with no secondary package.
    ImportOperation importOperation = importOperation()
        .setPackageDoc(packageDocId);
    if (parametersDocId.isPresent()) {
      importOperation = importOperation.setPropertiesDoc(parametersDocId.get());
    }
    return importOperation.doImport();
  }

  private Document getDocument(Long docId, String extension) throws
      InvalidContentException, HasChildrenException {
    // Content lookup exceptions propagate, and each caller maps them to its own failure kind.
    return ContentUtils.retrieveUploadedDocument(docId, new String[] {extension},
        legacyServiceProvider.getContentService());
  }

  /**
   * Runs the analysis driver with the caller's mappings; the results are localized to
   * currentLocale.
   */
  public DryRunResults doImportDryRun(InputStream is, Map<String, String> propertyMappings, ServiceContext sc, Locale currentLocale) throws Exception {
    ImportDriver driver = runIx(is, sc, true, propertyMappings);
    return new DryRunResults(driver, currentLocale);
  }

  ImportDriver runIx(InputStream is, ServiceContext sc, boolean isDryRun, Map<String, String> propertyMappings) throws Exception {
    // A null stream fails here, before any temp file is created.
    Preconditions.checkNotNull(is);
    File tempFile = null;
    try {
      tempFile = createTempFile(is);
      String tempFilePath = tempFile.getAbsolutePath();
      return runIx(sc, isDryRun, propertyMappings, Lists.newArrayList(tempFilePath));
    } finally {
      // tempFile is null when createTempFile threw, which already removes its own partial file.
      if (tempFile != null) {
        deleteTempFile(tempFile);
      }
    }
  }

  private static void deleteTempFile(File tempFile) {
    if (tempFile.exists() && !tempFile.delete()) {
      LOG.error("Could not delete temporary file: " + tempFile.getAbsolutePath() + " when importing applications");
    }
  }

  ImportDriver runIx(ServiceContext sc, boolean isDryRun, Map<String, String> propertyMappings, List<String> filePaths) throws Exception {
    // One zip driver per file path is collected and handed to a single composite driver.
    Set<XmlImportDriver> drivers = Sets.newConcurrentHashSet();
    for (String filePath : filePaths) {
      drivers.add(new XmlZipImportDriver(sc, filePath));
    }

    ImportDriver driver ;
    // The only difference between import and dry run is which composite driver is built here.
    if(!isDryRun) {
      driver = new  CompositeXmlImportDriver(sc, drivers);
    } else {
      driver = new CompositeXmlImportAnalysisDriver(sc, drivers);
    }

    // The mappings and tracking level are applied before runTransport starts the run.
    driver.setImportPropertiesMap(propertyMappings);
    Diagnostic.Level diagnosticsTrackingLevel = getDesignerTraceLogLevel();
    driver.getDiagnostics().setTrackingLevel(diagnosticsTrackingLevel);
    driver.runTransport();
    return driver;
  }

  public static File createTempFile(InputStream is) throws IOException {
    // The name has no dot, so getBaseName returns it whole and getExtension returns nothing. With
    // 12345 ms, the prefix is "import-package-temp-file12345." and the suffix is ".", and
    // File.createTempFile inserts its own unique part between them.
    String tempFileName = "import-package-temp-file" + System.currentTimeMillis();

    FileOutputStream tempFileOS = null;
    File tempFile = null;
    try {
      String tempFilePrefix = FilenameUtils.getBaseName(tempFileName) + ".";
      String tempFileSuffix = "." + FilenameUtils.getExtension(tempFileName);
      tempFile = File.createTempFile(tempFilePrefix, tempFileSuffix);
      tempFileOS = new FileOutputStream(tempFile);
      IOUtils.copy(is, tempFileOS);
      // Closing inside the try lets a close failure take the cleanup path. The input stream is not
      // closed here; the caller owns it.
      tempFileOS.close();
    } catch (IOException e) { // Clean-up temp file if we were unable to create it
      // Cleanup only applies once the output stream was opened. If File.createTempFile itself
      // failed, no file exists to delete.
      if (tempFileOS != null) {
        IOUtils.closeQuietly(tempFileOS);
        try {
          FileUtils.forceDelete(tempFile);
        } catch(Exception deleteException) {
          LOG.error("Could not delete temp file: " + ((tempFile != null) ? tempFile.getAbsolutePath() : "null"), deleteException);
        }
      }

      // The original IOException is rethrown after cleanup.
      throw e;
    }

    return tempFile;
  }

  private Diagnostic.Level getDesignerTraceLogLevel() {
    // The trace logger's own level is null unless set on that logger; DEBUG is passed as the
    // second argument.
    return Diagnostic.Level.valueOfLog4jLevel(DESIGNER_TRACE_LOG.getLevel(), Diagnostic.Level.DEBUG);
  }

  /**
   * Returns a parameters file's properties as a map of property id to value specified in the parameters file.
   *
   * @param properties the properties from the parameters file
   * @throws ParametersFileDuplicateException if a property id is duplicated
   */
  public Map<String, String> getPropertyMappingsFromProperties(final List<String> properties)
      throws ParametersFileDuplicateException {
    Map<String, String> propertyMappings = Maps.newHashMapWithExpectedSize(properties.size());
    for (int lineNumber = 0; lineNumber < properties.size(); ++lineNumber) {
      String line = properties.get(lineNumber);

      // Ignore comments or blank lines
      if (StringUtils.isBlank(line) || line.startsWith("#")) {
        // The '#' check is on the untrimmed line, so "  #x=1" is not a comment and yields key
        // "#x".
        continue;
      }

      // Only the first '=' splits, so "url=a=b" gives key url and value "a=b".
      int equalsIndex = line.indexOf("=");
      if (equalsIndex == -1) {
        continue;
      }

      String key = line.substring(0, equalsIndex).trim();
      if (key.length() == 0) {
        continue;
      }
      // The value is kept untrimmed, including leading or trailing spaces.
      String value = line.substring(equalsIndex + 1);
      if (propertyMappings.get(key) != null) {
        throw new ParametersFileDuplicateException(key, lineNumber + 1);
      }
      propertyMappings.put(key, value);
    }
    return propertyMappings;
  }


  /**
   * Built fresh on each run. With no document id it holds empty mappings and a null document and
   * name.
   */
  private class ParametersFile {
    final Map<String, String> propertyMappings;
    final Document parametersDoc;
    final String parametersDocName;

    public ParametersFile(Optional<Long> parametersDocId, Document packageDoc)
        throws ImportFacadeException {
      if (parametersDocId.isPresent()){
        try {
          parametersDoc = getDocument(parametersDocId.get(), PARAMETERS_FILE_EXTENSION);
        } catch(InvalidContentException | HasChildrenException e) {
          throw new ImportFacadeException(ImportFailure.INVALID_PARAMETER_FILE,
              ErrorCode.APP_DESIGNER_IMPORT_ZIP_FILE_ERROR, packageDoc, e);
        }
        parametersDocName = parametersDoc.getName();
        propertyMappings = toPropertyMappings(packageDoc, parametersDoc);
      } else {
        parametersDoc = null;
        parametersDocName = null;
        propertyMappings = Maps.newHashMap();
      }
    }

    private Map<String,String> toPropertyMappings(Document packageDoc, Document parametersDoc)
        throws ImportFacadeException {
      String encryptedFileContents;
      try {
        // The whole stored file is read as UTF-8 before decryption.
        encryptedFileContents = Files.toString(new File(parametersDoc.getInternalFilename()), StandardCharsets.UTF_8);
      } catch(IOException e) {
        throw new ImportFacadeException(ImportFailure.INVALID_PARAMETER_FILE,
            ErrorCode.APP_DESIGNER_IMPORT_ZIP_FILE_ERROR, packageDoc, parametersDoc);
      }
      String decryptedFileContents;
      try {
        decryptedFileContents = cryptographer.decrypt(encryptedFileContents);
      } catch(Exception e) {
        LOG.error("The parameters file was not properly encrypted");
        // The thrown failure carries the package and parameters documents, not the decrypt
        // exception.
        throw new ImportFacadeException(ImportFailure.INVALID_PARAMETER_FILE,
            ErrorCode.APP_DESIGNER_IMPORT_ZIP_FILE_ERROR, packageDoc, parametersDoc);
      }
      // Splitting on runs of CR or LF handles CRLF endings and consecutive blank lines. Any blank
      // entry left is skipped by the parser.
      String[] lines = decryptedFileContents.split("[\\r\\n]+");
      try {
          return getPropertyMappingsFromProperties(Lists.newArrayList(lines));
      } catch(ParametersFileDuplicateException e) {
        // The duplicate's error code, key and 1-based line number are passed on so the failure can
        // point at the offending line.
        throw new ImportFacadeException(ImportFailure.INVALID_PARAMETER_FILE,
            e.getErrorCode(), packageDoc, e.getDuplicateKey(), e.getLineNumber());
      }
    }

    public Map<String, String> getPropertyMappings() {
      return propertyMappings;
    }

    public Document getParametersDoc() {
      return parametersDoc;
    }

    public String getParametersDocName() {
      return parametersDocName;
    }
  }

  /**
   * Thrown by getPropertyMappingsFromProperties. It carries the duplicated key and its 1-based
   * line number for the ImportFacadeException built in toPropertyMappings.
   */
  static final class ParametersFileDuplicateException extends Exception {
    private final String duplicateKey;
    private final int lineNumber;

    private ParametersFileDuplicateException(final String duplicateKey, final int lineNumber) {
      this.duplicateKey = duplicateKey;
      this.lineNumber = lineNumber;
    }

    public ErrorCode getErrorCode() {
      // The error code is fixed for every duplicate, whatever the key.
      return ErrorCode.IX_OBJECT_IMPORT_DUPLICATE_PARAMETER;
    }

    public String getDuplicateKey() {
      return duplicateKey;
    }

    public int getLineNumber() {
      return lineNumber;
    }
  }
}

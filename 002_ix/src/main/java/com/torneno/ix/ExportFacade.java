package com.torneno.ix;

import com.torneno.common.io.PrintStreamWithNewlineConfig;
import com.torneno.content.util.ContentUtils;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.xml.XmlZipExportDriver;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.io.PrintStream;
import java.util.Locale;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Performs standard IX zip package exports. This class is NOT responsible for finding
 * dependencies, e.g. if you provide a design object to export, say a process model,
 * you must find the dependencies of that process model yourself with the appropriate helper
 * utilities prior to using this facade.
 */
public class ExportFacade {
    private static final Logger LOG = Logger.getLogger(ExportFacade.class.getName());
    private static final Logger DESIGNER_TRACE_LOG = Logger.getLogger("com.appian.ix.export.designer-log-trace");

    private static final String EXPORT_LOG_SUFFIX = ".export-log";
    private static final String EXPORT_LOG_EXTENSION = "txt";

    private static final String PARAMETERS_DOC_EXTENSION = "properties";

    /**
     * Exports the given objects into a zip package document, along with an export log
     * and, if any, a parameters file. The package document is deleted if the export fails.
     *
     * @param localIdMap the local identifiers to export
     * @param contentService the content service
     * @param serviceContext the service context
     * @param parentId the id of the folder to create the documents in
     * @param packageName the name of the package
     * @return the result of the export
     * @throws Exception thrown if the export fails
     */
    public ExportResult export(
            LocalIdMap localIdMap,
            ContentService contentService,
            ServiceContext serviceContext,
            long parentId,
            String packageName) throws Exception {

        Document exportDoc = ContentUtils.createDocument(parentId, packageName, "zip", Content.UNIQUE_NONE, contentService);
        String path = exportDoc.getInternalFilename();
        XmlZipExportDriver driver;
        try {
            driver = new XmlZipExportDriver(serviceContext, path);
            Diagnostic.Level diagnosticsTrackingLevel = getDesignerTraceLogLevel();
            driver.getDiagnostics().setTrackingLevel(diagnosticsTrackingLevel);
            driver.getRemaining().addAll(localIdMap);
            driver.runTransport();
        } catch (Exception e) {
            try {
                if (LOG.isInfoEnabled()) {
                    LOG.info("An error occurred while executing package export, deleting export doc: " + exportDoc);
                }
                contentService.delete(exportDoc.getId(), false);
            } catch (Exception e2) {
                LOG.error("An error occurred while executing package export, and deleting the export doc failed. exportDoc="
                          + exportDoc, e2);
            }
            throw e;
        }

        contentService.setSizeOfDocumentVersion(exportDoc.getId());

        Locale locale = serviceContext.getLocale();
        Document logDoc = createExportLog(contentService, locale, driver, parentId, packageName);

        Optional<Document> parametersDoc = createParametersFile(contentService, locale, driver, parentId, packageName);

        ExportResult exportResult = new ExportResult(exportDoc, logDoc, parametersDoc, driver);
        return exportResult;
    }

    private Document createExportLog(ContentService cs, Locale locale, ExportDriver driver, Long parentId, String packageName)
            throws Exception {
        Document logDoc = new Document(parentId, packageName + EXPORT_LOG_SUFFIX, EXPORT_LOG_EXTENSION);
        ContentOutputStream logDocCos = cs.upload(logDoc, Content.UNIQUE_NONE);
        try (PrintStream out = PrintStreamWithNewlineConfig.wrapUsingUtf8(logDocCos, "\r\n")) {
            driver.outputTransportSummary(locale, out);
            driver.outputTransportTrace(locale, true, out);
        }
        return (Document) cs.getVersion(logDocCos.getContentId(), ContentConstants.VERSION_ORIGINAL);
    }

    private Optional<Document> createParametersFile(ContentService cs, Locale locale, ExportDriver driver, Long parentId, String packageName)
            throws Exception {
        if (!driver.hasExportProperties()) {
            return Optional.empty();
        }
        Document parametersDoc = new Document(parentId, packageName, PARAMETERS_DOC_EXTENSION);
        ContentOutputStream parametersDocCos = cs.upload(parametersDoc, Content.UNIQUE_NONE);
        driver.outputParameters(locale, parametersDocCos);
        return Optional.of((Document) cs.getVersion(parametersDocCos.getContentId(), ContentConstants.VERSION_ORIGINAL));
    }

    private Diagnostic.Level getDesignerTraceLogLevel() {
        return Diagnostic.Level.valueOfLog4jLevel(DESIGNER_TRACE_LOG.getLevel(), Diagnostic.Level.DEBUG);
    }
}

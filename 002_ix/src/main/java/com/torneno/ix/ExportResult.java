/*
 * Holds the results of an export in final fields: the zip document, the log document, an optional
 * parameters document and the driver that ran the export, so callers can reach both the output and
 * the driver after the run.
 */
package com.torneno.ix;

import com.torneno.suiteapi.knowledge.Document;

import java.util.Optional;

public class ExportResult {
    private final Document zipDocument;
    private final Document logDocument;
    /**
     * The Optional is stored and returned exactly as the constructor received it.
     */
    private final Optional<Document> parametersDocument;
    private final ExportDriver exportDriver;

    public ExportResult(Document zipDocument, Document logDocument, Optional<Document> parametersDocument, ExportDriver exportDriver) {
        super();
        this.zipDocument = zipDocument;
        this.logDocument = logDocument;
        this.parametersDocument = parametersDocument;
        this.exportDriver = exportDriver;
    }

    public Document getZipDocument() {
        return zipDocument;
    }

    public Document getLogDocument() {
        return logDocument;
    }

    public ExportDriver getDriver() {
        return exportDriver;
    }

    public Optional<Document> getParametersDocument() {
        return parametersDocument;
    }

    @Override
    public String toString() {
        // Each part is printed through its own toString, the driver's included.
        return "ExportResult [zipDocument=" + zipDocument + ", logDocument=" + logDocument
                + ", parametersDocument=" + parametersDocument
                + ", exportDriver=" + exportDriver + "]";
    }

}

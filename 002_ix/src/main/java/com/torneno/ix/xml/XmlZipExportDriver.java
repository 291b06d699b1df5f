/*
 * Writes an export package as a single zip file. Each object's XML and each resource become
 * entries named by the package accessor from type and uuid. complete then adds a manifest and a
 * log entry and closes the archive. All entries share the one ZipOutputStream opened in the
 * constructor, so they are written one after another and complete must come last.
 */
package com.torneno.ix.xml;

import com.torneno.common.io.PrintStreamWithNewlineConfig;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class XmlZipExportDriver
    extends XmlExportDriver {

    private final ZipOutputStream zip;
    private final File file;

    public XmlZipExportDriver(ServiceManager sm, ServiceContext sc, String fileString)
            throws FileNotFoundException {
        super(sm, sc);
        file = new File(fileString);
        // Creates or truncates the target file at construction, before anything is exported.
        zip = new ZipOutputStream(new FileOutputStream(file));
    }

    public XmlZipExportDriver(ServiceContext sc, String fileName)
            throws FileNotFoundException {
        this(ServiceLocator.getServiceManager(), sc, fileName);
    }

    @Override
    protected <H extends Haul<I, U>, I, U> OutputStream createOutputStream(Type<H, I, U> type, U uuid)
            throws IOException {
        String name = ixPackageAccessor.getXmlFilepath(type, uuid);
        // putNextEntry closes any entry still open; the returned stream is the archive itself, so
        // the caller's writes land in this entry.
        zip.putNextEntry(new ZipEntry(name));
        return zip;
    }

    @Override
    public <H extends Haul<I, U>, I, U> void exportResource(Type<H, I, U> type, U uuid, String resourceUuid,
            InputStream is) throws IOException {
        String resourcePath = ixPackageAccessor.getResourcePath(type, uuid, resourceUuid);
        zip.putNextEntry(new ZipEntry(resourcePath));
        // Copies the whole resource into its own entry; the input stream is not closed here.
        IOUtils.copy(is, zip);
        zip.closeEntry();
    }

    @Override
    protected void complete() throws IOException {
        // Metadata is written after all object and resource entries; closing the archive then
        // finishes the zip file.
        addZipMetadata();
        zip.close();
    }

    private void addZipMetadata() throws IOException {
        ServiceContext sc = getServiceContext();
        // Fills in the context's i18n settings so the log is written in that locale.
        ServiceContextFactory.populateServiceContextI18nSettings(sc);
        Locale targetLocale = sc.getLocale();

        ZipEntry manifest = new ZipEntry(ixPackageAccessor.getManifestFilePath());
        zip.putNextEntry(manifest);
        // manifest and log are written with \r\n line endings
        PrintStream out = PrintStreamWithNewlineConfig.wrapUsingUtf8(zip, "\r\n");
        // The wrapper writes into the archive, so this content lands in the manifest entry; the
        // same wrapper is reused below for the log entry.
        ixPackageAccessor.outputManifestContent(out);
        zip.closeEntry();

        ZipEntry log = new ZipEntry(ixPackageAccessor.getLogFilePath());
        zip.putNextEntry(log);
        outputLogContent(targetLocale, out);
        zip.closeEntry();
    }

    private void outputLogContent(Locale targetLocale, PrintStream out) {
        super.outputTransportSummary(targetLocale, out);
        // The log holds the transport summary followed by the full trace.
        super.outputTransportTrace(targetLocale, true, out);
    }

    @Override
    public boolean bindDeactivatedDatatypes() {
        return false;
    }

    /**
     * Leaving the stream open keeps per-object release from ending the shared archive after the
     * first object.
     */
    @Override
    protected <H extends Haul<I, U>, I, U> void destroyOutputStream(Type<H, I, U> type, U uuid, OutputStream os)
            throws Exception {
        // the shared zip stream stays open until complete()
    }

}

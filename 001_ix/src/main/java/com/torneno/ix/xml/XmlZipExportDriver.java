/*
 * Writes exported objects into a single zip file, with one XML entry per object plus any resource
 * files, and finishes the archive with a manifest entry and a transport log. Entry names come from
 * ixPackageAccessor, so each object and resource lands at the path the import side looks up. The
 * zip stream is opened in the constructor and shared by every write. complete must be the last
 * call, because it adds the metadata entries and closes the archive, after which no entries can be
 * added.
 */
package com.torneno.ix.xml;

import com.torneno.common.xml.XsdLexicalValueConverter;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.ServiceManager;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;

/**
 * Exports objects to a zip file in xml format.
 */
public class XmlZipExportDriver extends XmlExportDriver {

    static final String CHARSET_ENCODING = "UTF-8";

    static final String MANIFEST_ATTR_APPIAN_VERSION = "Appian-Version";

    static final String MANIFEST_ATTR_CREATED_ON = "Created-On";

    private final ZipOutputStream zip;

    private final File file;

    public XmlZipExportDriver(ServiceManager manager, ServiceContext context, String zipFileName) throws FileNotFoundException {
        super(manager, context);

        file = new File(zipFileName);
        // The output file is created here, so an unwritable path fails construction with
        // FileNotFoundException rather than failing at the first export.
        zip = new ZipOutputStream(new FileOutputStream(file));
    }

    /**
     * Use this constructor when you are in a service context already.
     *
     * @param context
     *            {@link ServiceContext} for the current request
     * @param zipFileName
     *            The name of the zip file to export to.
     */
    public XmlZipExportDriver(ServiceContext context, String zipFileName) throws FileNotFoundException {
        this(ServiceLocator.getServiceManager(), context, zipFileName);
    }

    @Override
    protected <H extends Haul<I, U>, I, U> void marshal(Type<H, I, U> type, U uuid, Marshaller marshaller, H haul) throws Exception {
        // Only the new entry is needed from this call, since the stream it returns is the zip
        // itself. The entry stays open until the next putNextEntry, which closes it.
        createOutputStream(type, uuid);
        marshaller.marshal(haul, zip);
    }

    @Override
    protected <H extends Haul<I, U>, I, U> OutputStream createOutputStream(Type<H, I, U> type, U uuid) throws IOException {
        String name = ixPackageAccessor.getFilepath(type, uuid);

        zip.putNextEntry(new ZipEntry(name));
        return zip;
    }

    @Override
    public <H extends Haul<I, U>, I, U> void exportResource(Type<H, I, U> type, U uuid, String fileName, InputStream is)
            throws IOException {
        String resourcePath = ixPackageAccessor.getResourcePath(type, uuid, fileName);
        zip.putNextEntry(new ZipEntry(resourcePath));
        // The caller keeps ownership of the input stream; only the zip entry is closed here.
        IOUtils.copy(is, zip);
        zip.closeEntry();
    }

    @Override
    protected void complete() throws IOException {
        // Metadata has to be written before close, because a closed archive cannot take further
        // entries.
        addZipMetadata();

        zip.close();
    }

    private void addZipMetadata() throws IOException {
        ServiceContext sc = getServiceContext();
        // The i18n settings are filled in first, so the locale used for the log text comes from
        // the populated service context.
        ServiceContextFactory.populateServiceContextI18nSettings(sc);
        Locale targetLocale = sc.getLocale();

        ZipEntry manifest = new ZipEntry(ixPackageAccessor.getManifestFilePath());
        zip.putNextEntry(manifest);
        // This PrintStream is never closed, since closing it would also close the zip stream
        // beneath it; the same stream is reused for the log entry.
        PrintStream out = new PrintStream(zip, false, CHARSET_ENCODING);
        outputManifestContent(out);
        zip.closeEntry();

        ZipEntry log = new ZipEntry(ixPackageAccessor.getLogFilePath());
        zip.putNextEntry(log);
        outputLogContent(targetLocale, out);
        zip.closeEntry();
    }

    private void outputManifestContent(PrintStream out) throws IOException {
        final Manifest manifest = new Manifest();
        final Attributes attr = manifest.getMainAttributes();

        attr.put(Attributes.Name.MANIFEST_VERSION, "1.0");

        String appianVersion = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getAppianVersion();
        attr.put(new Attributes.Name(MANIFEST_ATTR_APPIAN_VERSION), appianVersion);

        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Created-On records the time of export in XSD dateTime lexical form.
        String createdOn = XsdLexicalValueConverter.convertToXsdLexicalDateTime(now);
        attr.put(new Attributes.Name(MANIFEST_ATTR_CREATED_ON), createdOn);

        manifest.write(out);
    }

    private void outputLogContent(Locale targetLocale, PrintStream out) {

        super.outputTransportSummary(targetLocale, out);
        // The log holds the transport summary followed by the trace down to DEBUG level.
        super.outputTransportTrace(targetLocale, Diagnostic.Level.DEBUG, true, out);
    }
}

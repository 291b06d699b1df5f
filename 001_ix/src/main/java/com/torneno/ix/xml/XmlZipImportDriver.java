/*
 * Reads an exported zip package back for import. The constructor opens the archive, reads the
 * package's global id map and its recorded version, and queues every listed object in the
 * remaining set for the import to work through. Object XML and resources are then read from
 * entries whose names come from ixPackageAccessor, matching the export layout. complete closes the
 * archive once the base finishing steps have run.
 */
package com.torneno.ix.xml;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.osgi.framework.Version;

public class XmlZipImportDriver extends XmlImportDriver {

    private final ZipFile zip;
    private final IxPackageAccessor ixPackageAccessor = IxPackageAccessor.INSTANCE;
    private final Version ixPackageAppianVersion;

    public XmlZipImportDriver(ServiceManager manager, ServiceContext context, String zipFileName) throws IOException,
            InvalidPackageException {
        super(manager, context);

        this.zip = new ZipFile(zipFileName);
        // The id map is read from the package itself, so the queue holds exactly the objects the
        // package lists.
        GlobalIdMap objectsToImport = ixPackageAccessor.getGlobalIdMap(zip);
        this.ixPackageAppianVersion = ixPackageAccessor.getIXPackageAppianVersion(zip);
        getRemaining().addAll(objectsToImport);
    }

    /**
     * Use this constructor when you already created a {@link ServiceContext}.
     *
     * @param context
     *            {@link ServiceContext} for the current request
     * @param zipFilepath
     *            The full file path of zip file to unzip for importing.
     */
    public XmlZipImportDriver(ServiceContext context, String zipFilepath) throws IOException, InvalidPackageException {
        this(ServiceLocator.getServiceManager(), context, zipFilepath);
    }

    @Override
    protected <H extends Haul<I, U>, I, U> H unmarshal(Type<H, I, U> type, U uuid, Unmarshaller unmarshaller) throws Exception {
        InputStream is = createInputStream(type, uuid);
        try {
            // The cast through the haul class throws ClassCastException if the entry unmarshals to
            // some other class; XmlProducer wraps that as a ProducerException.
            return (H) type.getHaulClass().cast(unmarshaller.unmarshal(is));
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    @Override
    protected <H extends Haul<I, U>, I, U> InputStream createInputStream(Type<H, I, U> type, U uuid) throws Exception {
        String name = ixPackageAccessor.getFilepath(type, uuid);
        return zip.getInputStream(zip.getEntry(name));
    }

    @Override
    public <H extends Haul<I, U>, I, U> void importResource(Type<H, I, U> type, U uuid, String fileName, OutputStream os) throws IOException {
        String resourcePath = ixPackageAccessor.getResourcePath(type, uuid, fileName);
        ZipEntry ze = zip.getEntry(resourcePath);

        // A missing entry is reported with both the resource name and the computed path, so a
        // mismatch between the export and import layouts can be traced.
        if (ze == null) {
            throw new FileNotFoundException("The resource \"" + fileName + "\" for " + type + " [uuid=" + uuid
                    + "] is missing from the package (target resource path: " + resourcePath + ").");
        }

        InputStream is = zip.getInputStream(ze);
        // The output stream belongs to the caller and is not closed here.
        IOUtils.copy(is, os);
        is.close();
    }

    @Override
    protected void complete() throws Exception {
        // Base completion runs while the archive is still open; the zip is closed only afterwards.
        super.complete();

        zip.close();
    }

    @Override
    public Version getObjectIxVersion() {
        // This is the version recorded in the package and read at construction, not the version of
        // the running system.
        return ixPackageAppianVersion;
    }
}

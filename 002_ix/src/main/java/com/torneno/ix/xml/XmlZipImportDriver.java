/*
 * Reads an import package from a zip file. The constructor opens the archive and adds every object
 * id listed by the package accessor to the remaining set. Later object and resource reads open
 * entries of the same ZipFile at paths the accessor derives from type and uuid. complete verifies
 * persisted data store schemas unless the run is a dry run. dispose closes the archive, so no
 * reads may follow it.
 */
package com.torneno.ix.xml;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.type.external.DataStoreSchemaService;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class XmlZipImportDriver
    extends XmlPackageImportDriver {

    private final ZipFile zip;

    public XmlZipImportDriver(ServiceManager sm, ServiceContext sc, String zipFileName)
            throws IOException, InvalidPackageException {
        super(sm, sc);
        // Kept open for the whole import and closed only in dispose.
        zip = new ZipFile(zipFileName);

        // set up the objects for import
        GlobalIdMap objectsToImport = this.packageAccessor.getGlobalIdMap(
                new ZipInputStream(Files.asByteSource(new File(zipFileName)).openBufferedStream()));
        // The id map is read through a separate sequential stream over the same file, and every id
        // it lists is queued as remaining to import.
        getRemaining().addAll(objectsToImport);
    }

    public XmlZipImportDriver(ServiceContext sc, String fileName)
            throws IOException, InvalidPackageException {
        this(ServiceLocator.getServiceManager(), sc, fileName);
    }

    @Override
    public <H extends Haul<I, U>, I, U> InputStream createInputStream(Type<H, I, U> type, U uuid)
            throws Exception {
        String name = this.packageAccessor.getXmlFilepath(type, uuid);
        // Each call opens a new stream over the entry; XmlProducer releases it through
        // destroyInputStream.
        return zip.getInputStream(zip.getEntry(name));
    }

    @Override
    protected void complete() throws Exception {
        super.complete();
        // Schemas are verified only after the parent's completion and only on a real import; the
        // analysis subclass returns true from isDryRun and so skips this.
        if (!isDryRun()) {
            DataStoreSchemaImportHelper helper = new DataStoreSchemaImportHelper(this, ApplicationContextHolder.getBean(DataStoreSchemaService.class));
            helper.verifyPersistedDataStoreSchemas();
        }
    }

    @Override
    public void dispose() throws Exception {
        // Parent disposal runs first, then the archive is closed; streams from this ZipFile cannot
        // be used afterwards.
        super.dispose();
        zip.close();
    }

    @Override
    public <H extends Haul<I, U>, I, U> InputStream createResourceInputStream(Type<H, I, U> type, U uuid, String resourceUuid)
            throws Exception {
        String resourcePath = this.packageAccessor.getResourcePath(type, uuid, resourceUuid);
        ZipEntry ze = zip.getEntry(resourcePath);
        // A missing resource entry fails with a message that names the resource, the object and
        // the expected path.
        if (ze == null) {
            throw new FileNotFoundException("The resource \"" + resourceUuid + "\" for " + type + " [uuid=" + uuid
                    + "] is missing from the package (target resource path: " + resourcePath + ").");
        }
        return zip.getInputStream(ze);
    }

    @Override
    protected InputStream getManifestStream() throws IOException {
        ZipEntry manifest = zip.getEntry(this.packageAccessor.getManifestFilePath());
        // Returns null when the package has no manifest entry, so callers of getManifestStream
        // must handle null.
        if (manifest == null) {
            return null;
        }
        return zip.getInputStream(manifest);
    }
}

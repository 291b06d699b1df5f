/*
 * Reads an import package stored as files under a folder on disk. Unless initialization is
 * skipped, the constructor loads the package's objects from the folder into the remaining set, and
 * later each object's XML or resource file is opened from a relative path that the package
 * accessor supplies, resolved against the folder. Every such path is canonicalized and refused if
 * it lands outside the folder.
 */
package com.torneno.ix.xml;

import com.torneno.common.AppianVersion;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class XmlFolderImportDriver
    extends XmlPackageImportDriver {

    private final File folder;

    public XmlFolderImportDriver(ServiceManager sm, ServiceContext sc, File folder) {
        this(sm, sc, folder, true);
    }

    public XmlFolderImportDriver(ServiceContext sc, File folder) {
        this(ServiceLocator.getServiceManager(), sc, folder);
    }

    /**
     * With initialize false, the folder is not scanned, so this class adds nothing to the
     * remaining set.
     */
    protected XmlFolderImportDriver(ServiceManager sm, ServiceContext sc, File folder, boolean initialize) {
        super(sm, sc);
        this.folder = folder;
        if (initialize) {
            // set up the objects for import
            GlobalIdMap objectsToImport = this.packageAccessor.getGlobalIdMap(folder);
            getRemaining().addAll(objectsToImport);
        }
    }

    @VisibleForTesting
    public XmlFolderImportDriver(ServiceContext sc, File folder, AppianVersion ixVersion) {
        // The given ixVersion is used in place of the version in the package manifest.
        super(ServiceLocator.getServiceManager(), sc, ixVersion);
        this.folder = folder;
        // set up the objects for import
        GlobalIdMap objectsToImport = this.packageAccessor.getGlobalIdMap(folder);
        getRemaining().addAll(objectsToImport);
    }

    @Override
    public <H extends Haul<I, U>, I, U> InputStream createInputStream(Type<H, I, U> type, U uuid)
            throws Exception {
        String filepath = this.packageAccessor.getXmlFilepath(type, uuid);
        // Relative paths containing ".." or symlinks could resolve outside the package folder, so
        // the resolved file is checked before it is opened.
        File file = checkDirectoryTraversal(new File(folder, filepath));
        return new FileInputStream(file);
    }

    @Override
    public <H extends Haul<I, U>, I, U> InputStream createResourceInputStream(Type<H, I, U> type, U uuid, String fileName)
            throws Exception {
        File file = checkDirectoryTraversal(new File(folder, this.packageAccessor.getResourcePath(type, uuid, fileName)));
        return new FileInputStream(file);
    }

    private File checkDirectoryTraversal(File file) throws IOException {
        return checkDirectoryTraversal(folder, file);
    }

    /*
     * The second File argument lets you test both folder actually being a folder, where the second parameter
     * is computed from it, as well as folder and the second parameter actually being files, but with the second
     * containing "/../" components to reach outside of folder.
     */
    @VisibleForTesting
    static File checkDirectoryTraversal(File folder, File file) throws IOException {
        String filePath = file.getCanonicalPath();
        String folderPath = folder.getCanonicalPath();
        // The separator keeps sibling folders from matching: with folder /data/pkg, the file
        // /data/pkgX/a.xml starts with "/data/pkg" but not "/data/pkg/", so it is refused. A root
        // path such as "/" already ends with the separator.
        String folderPrefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        if (filePath.equals(folderPath) || filePath.startsWith(folderPrefix)) {
            return file;
        }

        // An outside path fails the same way a missing file would.
        throw new FileNotFoundException(file.getPath());
    }

    @Override
    protected InputStream getManifestStream() throws IOException {
        File manifest = new File(this.folder, packageAccessor.getManifestFilePath());
        // A missing manifest yields null rather than an exception, and that null is passed to the
        // manifest version reader.
        if (manifest.exists()) {
            return new FileInputStream(manifest);
        }
        return null;
    }

    protected File getFolder() {
        return folder;
    }
}

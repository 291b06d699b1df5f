package com.torneno.ix.xml;

import com.torneno.common.net.URI;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.util.DatatypeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.osgi.framework.Version;

public final class IxPackageAccessor {
  public static final IxPackageAccessor INSTANCE = new IxPackageAccessor();

  /**
   * Defines the suffix used for XSD files
   */
  private static final String EXTENSION_XSD = ".xsd";

  /**
   * Defines the suffix used for IX XML files
   */
  private static final String EXTENSION_XML = ".xml";

  private static final char SEPARATOR = '/';

  /**
   * Defines the folder which contains the manifest file(s)
   */
  static final String META_INF_FOLDER_NAME = "META-INF";

  /**
   * Defines the filename of the manifest file
   */
  static final String MANIFEST_FILE_NAME = "MANIFEST.MF";

  /**
   * Defines the filename of the log file
   */
  static final String LOG_FILE_NAME = "export.log";
  
  private IxPackageAccessor() {
  }

  public <H extends Haul<I, U>, I, U> String getFilename(Type<H, I, U> type, U uuid) {
    return URI.encode(uuid.toString()) + getFileExtension(type);
  }

  public <H extends Haul<I, U>, I, U> U getUuid(Type<H, I, U> type, String filename) {
    String encodedUuid = filename.substring(0, filename.length() - getFileExtension(type).length());
    String decoded = URI.decode(encodedUuid);
    if("datatype".equals(type.getKey())) {
      return (U)DatatypeUtils.valueOf(decoded);
    }
    return (U) decoded;
  }

  public <H extends Haul<I, U>, I, U> String getBasePath(Type<H, I, U> type) {
    return type.getKey() + SEPARATOR;
  }

  <H extends Haul<I, U>, I, U> String getFilepath(Type<H, I, U> type, U uuid) {
    return getObjectBasePath(type, uuid) + getFileExtension(type);
  }

  <H extends Haul<I, U>, I, U> String getResourcePath(Type<H, I, U> type, U uuid, String resourceName) {
    return getObjectBasePath(type, uuid) + SEPARATOR + resourceName;
  }

  <H extends Haul<I, U>, I, U> String getObjectBasePath(Type<H, I, U> type, U uuid) {
    return getBasePath(type) + URI.encode(uuid.toString());
  }

  String getFileExtension(Type type) {
    if (Type.DATATYPE == type) {
      return EXTENSION_XSD;
    } else {
      return EXTENSION_XML;
    }
  }

  public void traverse(ZipFile zipFile, IxFileProcessor processor) throws InvalidPackageException {
    // First let the processor have a look at the manifest
    ZipEntry manifest = zipFile.getEntry(getManifestFilePath());
    if (manifest != null) {
      InputStream manifestIs;
      try {
        manifestIs = zipFile.getInputStream(manifest);
        processor.processManifestFile(new Manifest(manifestIs));
      } catch(IOException e) {
        throw new RuntimeException("IO error while reading manifest file", e);
      }
      IOUtils.closeQuietly(manifestIs);
    }

    // Step through all other entries and call the processor for all Appian entries
    Enumeration<? extends ZipEntry> entries = zipFile.entries();
    while (entries.hasMoreElements()) {
      ZipEntry entry = entries.nextElement();
      String name = entry.getName();
      // ignore META-INF folder content
      if (name.startsWith(META_INF_FOLDER_NAME)) {
        continue;
      }
      // skip entries without a type folder
      int separatorIndex = name.indexOf(SEPARATOR);
      if (separatorIndex < 0) {
        continue;
      }

      String typeName = name.substring(0, separatorIndex);
      Type<?, ?, ?> type = Type.get(typeName);
      if (type == null) {
        throw new InvalidPackageException();
      }
      String filename = name.substring(separatorIndex + 1);
      if (filename.indexOf(SEPARATOR) < 0 && filename.endsWith(getFileExtension(type))) {
        processor.process(type, filename);
      }
    }
  }

  public void traverse(File folder, IxFileProcessor processor) {
    for (File typeFolder : folder.listFiles()) {
      Type<?, ?, ?> type = Type.get(typeFolder.getName());
      if (!typeFolder.isDirectory() || type == null) {
        continue;
      }

      String fileExtension = getFileExtension(type);
      for (String filename : typeFolder.list()) {
        // skip files without the type's extension
        if (filename.endsWith(fileExtension)) {
          processor.process(type, filename);
        }
      }
    }
  }
  
  String getManifestFilePath() {
    return META_INF_FOLDER_NAME + SEPARATOR + MANIFEST_FILE_NAME;
  }

  String getLogFilePath() {
    return META_INF_FOLDER_NAME + SEPARATOR + LOG_FILE_NAME;
  }

  public Version getIXPackageAppianVersion(ZipFile zipFile) {
    Version appianVersion = null;
    ZipEntry manifest = zipFile.getEntry(getManifestFilePath());
    if (manifest != null) {
      InputStream manifestIs;
      try {
        manifestIs = zipFile.getInputStream(manifest);
        String appianVersionString = new Manifest(manifestIs).getMainAttributes().getValue(new Attributes.Name("Appian-Version"));
        appianVersion = Version.parseVersion(appianVersionString);
      } catch(IOException e) {
        throw new RuntimeException("IO error while reading manifest file", e);
      }
      IOUtils.closeQuietly(manifestIs);
    }
    return appianVersion;
  }

  public static abstract class IxFileProcessor {
    /**
     * Called for every file inside an Appian deployment package (ignores META-INF and log files).
     * @param type file type
     * @param filename filename without the IX type prefix (for example <code>datatype/</code> is prepended before this)
     */
    public abstract <H extends Haul<I, U>, I, U> void process(Type<H, I, U> type, String filename);
    /**
     * Allows the processor to handle the manifest file (called before the regular processing).
     * @param manifest manifest file object
     */
    public void processManifestFile(Manifest manifest) throws InvalidPackageException {
    }
  }

  GlobalIdMap getGlobalIdMap(ZipFile zipFile) throws InvalidPackageException {
    GlobalIdMap globalIdMap = new GlobalIdMap();
    traverse(zipFile, new GlobalIdMapPopulator(globalIdMap));
    return globalIdMap;
  }

  GlobalIdMap getGlobalIdMap(File folder) {
    GlobalIdMap globalIdMap = new GlobalIdMap();
    traverse(folder, new GlobalIdMapPopulator(globalIdMap));
    return globalIdMap;
  }

  private class GlobalIdMapPopulator extends IxFileProcessor {
    private final GlobalIdMap globalIdMap;

    public GlobalIdMapPopulator(GlobalIdMap globalIdMap) {
      this.globalIdMap = globalIdMap;
    }

    @Override
    public <H extends Haul<I, U>, I, U> void process(Type<H, I, U> type, String filename) {
      U uuid = getUuid(type, filename);
      globalIdMap.get(type).add(uuid);
    }

    @Override
    public void processManifestFile(Manifest manifest) throws InvalidPackageException {
      // Validate import package Appian Version vs. the current Appian Version
      // We can accept versions smaller or equal to the current one
      String ixPkgAppianVersion = manifest.getMainAttributes().getValue(new Attributes.Name("Appian-Version"));
      SuiteConfiguration config = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
      Version currentAppianVersion = config.getAppianVersionMetadata();
      if (currentAppianVersion.compareTo(Version.parseVersion(ixPkgAppianVersion)) < 0) {
        throw new InvalidPackageException(ErrorCode.IX_INVALID_PACKAGE_UNSUPPORTED_VERSION, ixPkgAppianVersion, currentAppianVersion);
      }
    }
  }

}

/*
 * Maps an object type and UUID to its place in an export package and back. Each object lives at
 * "<type key>/<URI-encoded UUID>" plus ".xsd" for datatypes or ".xml" for other types, and its
 * resources sit in a folder with the same base path. The two traverse methods walk a zip stream or
 * an unpacked folder and hand each top-level object file to an IxFileProcessor.
 * GlobalIdMapPopulator uses that callback to collect UUIDs per type and, for zips, to reject
 * manifests written by a newer version. The manifest and export log live under META-INF, and
 * outputManifestContent writes the manifest with the running version and the creation time.
 */
package com.torneno.ix.xml;

import com.torneno.common.AppianVersion;
import com.torneno.common.net.URI;
import com.torneno.common.xml.XsdLexicalValueConverter;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class that provides methods for determining paths and filenames
 */
public final class IxPackageAccessor {

  /**
   * Shared instance; every field is a static constant, so the class holds no per-instance state.
   */
  public static final IxPackageAccessor INSTANCE = new IxPackageAccessor();

  /**
   * Top-level entries that macOS archiving adds to zips; they are skipped instead of making the
   * package invalid.
   */
  private static final Set<String> IGNORE_TOP_LEVEL_RESOURCES = ImmutableSet.of("__MACOSX", ".DS_Store");
  private static final String EXTENSION_XSD = ".xsd";
  private static final String EXTENSION_XML = ".xml";
  private static final char SEPARATOR = '/';
  static final String META_INF_FOLDER_NAME = "META-INF";
  static final String MANIFEST_FILE_NAME = "MANIFEST.MF";
  static final String LOG_FILE_NAME = "export.log";

  static final String MANIFEST_ATTR_APPIAN_VERSION = "Appian-Version";
  static final String MANIFEST_ATTR_CREATED_ON = "Created-On";

  /**
   * Hidden for singleton
   */
  private IxPackageAccessor() {

  }

  public <H extends Haul<I, U>, I, U> String getFilename(Type<H, I, U> type, U uuid) {
    return URI.encode(uuid.toString()) + getFileExtension(type);
  }


  /**
   * Inverse of getFilename: strips exactly the type's extension length from the end, URI-decodes
   * the rest, then converts it. For "abc.xml", the length 7 minus 4 leaves "abc". The filename
   * must end with that extension, which traverse checks before calling process.
   */
  public <H extends Haul<I, U>, I, U> U getUuid(Type<H, I, U> type, String filename) {
    String encodedUuid = filename.substring(0, filename.length() - getFileExtension(type).length());
    String decoded = URI.decode(encodedUuid);
    return getUuidFromString(type, decoded);
  }

  /**
   * Datatype UUIDs are parsed with DatatypeUtils.valueOf. Every other type gets the string itself
   * through an unchecked cast, so U must be String for those types.
   */
  @SuppressWarnings("unchecked")
  <H extends Haul<I, U>, I, U> U getUuidFromString(Type<H, I, U> type, String uuid) {
    if ("datatype".equals(type.getKey())) {
      return (U) DatatypeUtils.valueOf(uuid);
    }
    return (U) uuid;
  }

  public <H extends Haul<I, U>, I, U> String getBasePath(Type<H, I, U> type) {
    return type.getKey() + SEPARATOR;
  }

  public <H extends Haul<I, U>, I, U> String getXmlFilepath(Type<H, I, U> type, U uuid) {
    return getObjectBasePath(type, uuid) + getFileExtension(type);
  }

  <H extends Haul<I, U>, I, U> String getResourcePath(Type<H, I, U> type, U uuid, String resourceName) {
    // Resources sit below the object's base path without an extension, e.g.
    // "<key>/<uuid>/<resourceName>" next to "<key>/<uuid>.xml".
    return getObjectBasePath(type, uuid) + SEPARATOR + resourceName;
  }

  public <H extends Haul<I, U>, I, U> String getObjectBasePath(Type<H, I, U> type, U uuid) {
    return getBasePath(type) + URI.encode(uuid.toString());
  }

  /**
   * Compares by identity with Type.DATATYPE, whereas getUuidFromString checks the key string.
   */
  String getFileExtension(Type type) {
    return Type.DATATYPE == type ? EXTENSION_XSD : EXTENSION_XML;
  }

  public void traverse(ZipInputStream zipFile, IxFileProcessor processor) throws InvalidPackageException {
    ZipEntry entry;
    try {
      while ((entry = zipFile.getNextEntry()) != null) {
        String name = entry.getName();
        if (getManifestFilePath().equals(name)) {
          // Manifest reads the current entry's bytes from the zip stream; continue skips the type
          // checks below.
          processor.processManifestFile(new Manifest(zipFile));
          continue;
        }

        // Any other entry whose name starts with META-INF, such as the export log, is skipped.
        if (name.startsWith(IxPackageAccessor.META_INF_FOLDER_NAME)) {
          continue;
        }

        int separatorIndex = name.indexOf(SEPARATOR);
        // Names without a separator are top-level files and carry no type folder.
        if (separatorIndex < 0) {
          continue;
        }
        String typeName = name.substring(0, separatorIndex);
        Type<?, ?, ?> type = Type.get(typeName);

        // An unknown top-level folder makes the whole package invalid, unless it is one of the
        // ignored names.
        if (type == null) {
          if (IGNORE_TOP_LEVEL_RESOURCES.contains(typeName)) {
            continue;
          }

          throw new InvalidPackageException();
        }

        String filename = name.substring(separatorIndex + 1);
        // Only direct children with the type's extension are objects. Directory entries (empty
        // filename) and resource files nested under an object folder are skipped.
        if (filename.indexOf(SEPARATOR) < 0 && filename.endsWith(getFileExtension(type))) {
          processor.process(type, filename);
        }
      }

    } catch (IOException e) {
      // IO failures are rethrown unchecked, so callers only handle InvalidPackageException.
      throw new RuntimeException("IO error while reading zip file", e);
    }
  }

  /**
   * Unlike the zip variant, this reads no manifest and silently skips plain files and unknown
   * folders instead of throwing.
   */
  public void traverse(File folder, IxFileProcessor processor) {
    for (File typeFolder : folder.listFiles()) {
      Type<?, ?, ?> type = Type.get(typeFolder.getName());
      if (!typeFolder.isDirectory() || type == null)
        continue;

      String fileExtension = getFileExtension(type);

      for (String filename : typeFolder.list()) {
        if (filename.endsWith(fileExtension)) {
          processor.process(type, filename);
        }
      }
    }
  }

  String getManifestFilePath() {
    return IxPackageAccessor.META_INF_FOLDER_NAME + SEPARATOR + IxPackageAccessor.MANIFEST_FILE_NAME;
  }

  String getLogFilePath() {
    return IxPackageAccessor.META_INF_FOLDER_NAME + SEPARATOR + IxPackageAccessor.LOG_FILE_NAME;
  }

  /**
   * Reads the Appian version recorded in a package manifest; returns null when no manifest stream is given.
   */
  public AppianVersion getIxPackageAppianVersion(InputStream manifestIs) throws IOException {
    if (manifestIs == null) {
      return null;
    }

    String appianVersionString = new Manifest(manifestIs).getMainAttributes().getValue(new Attributes.Name(MANIFEST_ATTR_APPIAN_VERSION));
    return AppianVersion.parseVersion(appianVersionString);
  }

  /**
   * Callback for traverse: process receives each object file name with its type.
   * processManifestFile is called only by the zip traversal, and an override may throw there to
   * abort it.
   */
  public abstract static class IxFileProcessor {
    public abstract <H extends Haul<I, U>, I, U> void process(Type<H, I, U> type, String filename);

    public void processManifestFile(Manifest manifest) throws InvalidPackageException {
      // no op by default
    }
  }

  /**
   * Collects every object UUID in the package, grouped by type; the populator's manifest check can
   * abort this with InvalidPackageException.
   */
  GlobalIdMap getGlobalIdMap(ZipInputStream zipFile) throws InvalidPackageException {
    GlobalIdMap globalIdMap = new GlobalIdMap();
    traverse(zipFile, new GlobalIdMapPopulator(globalIdMap));
    return globalIdMap;
  }

  public GlobalIdMap getGlobalIdMap(File folder) {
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
      // Each object file contributes one UUID to its type's set.
      U uuid = getUuid(type, filename);
      globalIdMap.get(type).add(uuid);
    }

    @Override
    public void processManifestFile(Manifest manifest) throws InvalidPackageException {
      // reject packages created by a newer version than the current one
      String ixPkgAppianVersion = manifest.getMainAttributes().getValue(new Attributes.Name(MANIFEST_ATTR_APPIAN_VERSION));
      AppianVersion currentAppianVersion = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getAppianVersionMetadata();
      // Rejects only when the running version compares lower than the package's version; a package
      // from the same or an older version passes.
      if (currentAppianVersion.compareTo(AppianVersion.parseVersion(ixPkgAppianVersion)) < 0) {
        throw new InvalidPackageException(ErrorCode.IX_INVALID_PACKAGE_UNSUPPORTED_VERSION, ixPkgAppianVersion, currentAppianVersion);
      }
    }

  }

  /**
   * @param out stream to which manifest file content should be written
   */
  public void outputManifestContent(PrintStream out) throws IOException {
    Manifest manifest = new Manifest();
    Attributes attr = manifest.getMainAttributes();
    // Manifest-Version is the standard jar-manifest header, set alongside the custom attributes.
    attr.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    String appianVersion = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getAppianVersion();
    attr.put(new Attributes.Name(MANIFEST_ATTR_APPIAN_VERSION), appianVersion);

    Timestamp now = new Timestamp(System.currentTimeMillis());
    // Created-On records the current time in XSD dateTime lexical form.
    String createdOn = XsdLexicalValueConverter.convertToXsdLexicalDateTime(now);
    attr.put(new Attributes.Name(MANIFEST_ATTR_CREATED_ON), createdOn);

    manifest.write(out);
  }

}

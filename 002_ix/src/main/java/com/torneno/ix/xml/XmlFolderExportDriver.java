package com.torneno.ix.xml;

import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Saves the haul in a folder.  Objects of each type are saved in a separate subfolder.
 *
 */
public class XmlFolderExportDriver extends XmlExportDriver {

  private final File folder;

  public XmlFolderExportDriver(ServiceManager sm, ServiceContext sc, File folder) {
    super(sm, sc);
    this.folder = folder;
    folder.mkdirs();
  }

  public XmlFolderExportDriver(ServiceContext sc, File folder) {
    this(ServiceLocator.getServiceManager(), sc, folder);
  }

  @Override
  protected <H extends Haul<I, U>, I, U> OutputStream createOutputStream(Type<H, I, U> type, U uuid) throws Exception {
    File typeDir = new File(folder, type.getKey());
    typeDir.mkdir();

    String fileName = ixPackageAccessor.getXmlFilepath(type, uuid);
    File file = new File(folder, fileName);

    return new FileOutputStream(file);
  }

  @Override
  public <H extends Haul<I, U>, I, U> void exportResource(Type<H, I, U> type, U uuid, String fileName, InputStream is) throws IOException {
    String basePath = ixPackageAccessor.getObjectBasePath(type, uuid);

    File resourceDir = new File(folder, basePath);
    resourceDir.mkdirs();
    File resource = new File(resourceDir, fileName);
    FileOutputStream fos = new FileOutputStream(resource);
    IOUtils.copy(is, fos);
    fos.close();
  }

  /**
   * The XmlFolderExportDriver writes XML to a folder in the filesystem.  This class is used to export IX packages, so the targeted
   * environment may not support the objects.
   *
   * @return always return false
   */
  @Override
  public boolean bindDeactivatedDatatypes() {
    return false;
  }

  @Override
  protected <H extends Haul<I, U>, I, U> void destroyOutputStream(Type<H, I, U> type, U uuid, OutputStream os) throws Exception {
    IOUtils.closeQuietly(os);
  }

  public File getFolder() {
    return folder;
  }

}

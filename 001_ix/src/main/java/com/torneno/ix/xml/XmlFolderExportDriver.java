/*
 * Writes exported objects into a folder tree instead of an archive. Each marshalled object becomes
 * a file named from its encoded uuid and its type's extension, inside a subfolder named by the
 * type key, and its resources go into a folder of the same base name beside that file.
 */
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

import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;

public class XmlFolderExportDriver extends XmlExportDriver {
  private final File folder;

  public XmlFolderExportDriver(ServiceManager manager, ServiceContext context, File folder) {
    super(manager, context);
    this.folder = folder;
    // The result is ignored, so an existing folder is accepted.
    folder.mkdirs();
  }

  public XmlFolderExportDriver(ServiceContext context, File folder) {
    this(ServiceLocator.getServiceManager(), context, folder);
  }

  @Override
  protected <H extends Haul<I, U>, I, U> void marshal(Type<H, I, U> type, U uuid, Marshaller marshaller, H haul) throws Exception {
    OutputStream os = createOutputStream(type, uuid);
    try {
      marshaller.marshal(haul, os);
    } finally {
      // Runs in finally so the file handle is released even when marshalling throws.
      IOUtils.closeQuietly(os);
    }
  }

  @Override
  protected <H extends Haul<I, U>, I, U> OutputStream createOutputStream(Type<H, I, U> type, U uuid) throws Exception {
    File typeDir = new File(folder, type.getKey());
    // A single mkdir is enough because the constructor already created the root; an existing type
    // folder is left as is.
    typeDir.mkdir();
    File file = new File(typeDir, ixPackageAccessor.getFilename(type, uuid));
    return new FileOutputStream(file);
  }

  @Override
  public <H extends Haul<I, U>, I, U> void exportResource(Type<H, I, U> type, U uuid, String fileName, InputStream is) throws IOException {
    // The base path has the form "typeKey/encodedUuid" with no extension.
    String basePath = ixPackageAccessor.getObjectBasePath(type, uuid);
    File resourceDir = new File(folder, basePath);
    resourceDir.mkdirs();
    File resource = new File(resourceDir, fileName);
    FileOutputStream fos = new FileOutputStream(resource);
    IOUtils.copy(is, fos);
    fos.close();
  }
}

/*
 * Reads an exported folder back. The constructor loads the folder's global id map and queues every
 * entry as remaining work. Each object is then read from the relative path the accessor gives for
 * its type and uuid, and unmarshalled into the type's haul class. Resources are copied from their
 * own accessor paths into a stream the caller supplies.
 */
package com.torneno.ix.xml;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.osgi.framework.Version;

/**
 * Imports an IX Folder.
 */
public class XmlFolderImportDriver extends XmlImportDriver {
  private final File folder;
  private final IxPackageAccessor ixPackageAccessor;

  public XmlFolderImportDriver(ServiceManager manager, ServiceContext context, File folder) {
    super(manager, context);
    this.folder = folder;
    this.ixPackageAccessor = IxPackageAccessor.INSTANCE;

    // Filling the remaining set in the constructor means the full list of objects to import is
    // known before any producer runs.
    GlobalIdMap objectsToImport = ixPackageAccessor.getGlobalIdMap(folder);
    getRemaining().addAll(objectsToImport);
  }

  public XmlFolderImportDriver(ServiceContext context, File folder) {
    this(ServiceLocator.getServiceManager(), context, folder);
  }

  @Override
  protected <H extends Haul<I, U>, I, U> H unmarshal(Type<H, I, U> type, U uuid, Unmarshaller unmarshaller) throws Exception {
    InputStream is = createInputStream(type, uuid);
    try {
      // Class.cast checks the unmarshalled root against the type's haul class, so a file holding
      // some other type throws ClassCastException instead of returning a wrong object.
      return (H) type.getHaulClass().cast(unmarshaller.unmarshal(is));
    } finally {
      // Closing quietly in finally keeps a close failure from replacing the unmarshal result or
      // its exception.
      IOUtils.closeQuietly(is);
    }
  }

  @Override
  protected <H extends Haul<I, U>, I, U> InputStream createInputStream(Type<H, I, U> type, U uuid) throws Exception {
    String filepath = ixPackageAccessor.getFilepath(type, uuid);
    // The accessor returns a path relative to the package root, which is resolved against folder
    // here.
    File file = new File(folder, filepath);
    return new FileInputStream(file);
  }

  @Override
  public <H extends Haul<I, U>, I, U> void importResource(Type<H, I, U> type, U uuid, String fileName, OutputStream os) throws IOException {
    String resourcePath = ixPackageAccessor.getResourcePath(type, uuid, fileName);
    InputStream is = new FileInputStream(new File(folder, resourcePath));
    // The caller owns os, so it is left open; only the input stream opened here is closed.
    IOUtils.copy(is, os);
    is.close();
  }

  @Override
  public Version getObjectIxVersion() {
    throw new UnsupportedOperationException();
  }
}

/*
 * Base for export drivers that write each haul as XML. createConsumer gives every type an
 * XmlConsumer built with this driver, the service manager and the service context. Subclasses
 * decide where the output goes by implementing marshal and createOutputStream.
 */
package com.torneno.ix.xml;

import com.torneno.ix.Consumer;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;

import java.io.OutputStream;

import javax.xml.bind.Marshaller;

public abstract class XmlExportDriver extends ExportDriver {
  protected final IxPackageAccessor ixPackageAccessor;

  protected XmlExportDriver(ServiceManager manager, ServiceContext context) {
    super(manager, context);
    // Every driver uses the single IxPackageAccessor.INSTANCE, which subclasses also consult for
    // file extensions and object paths.
    this.ixPackageAccessor = IxPackageAccessor.INSTANCE;
  }

  protected XmlExportDriver(ServiceContext context) {
    // Falls back to the globally located service manager.
    this(ServiceLocator.getServiceManager(), context);
  }

  protected abstract <H extends Haul<I, U>, I, U> void marshal(Type<H, I, U> type, U uuid, Marshaller marshaller, H haul) throws Exception;

  protected abstract <H extends Haul<I, U>, I, U> OutputStream createOutputStream(Type<H, I, U> type, U uuid) throws Exception;

  @Override
  protected final <H extends Haul<I, U>, I, U> Consumer<I, H, U> createConsumer(Type<H, I, U> type) {
    return new XmlConsumer<I, H, U>(type, this, getServiceManager(), getServiceContext());
  }
}

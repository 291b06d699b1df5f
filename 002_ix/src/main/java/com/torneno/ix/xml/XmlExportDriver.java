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

import org.xml.sax.ContentHandler;

public abstract class XmlExportDriver extends ExportDriver {

  protected final IxPackageAccessor ixPackageAccessor = IxPackageAccessor.INSTANCE;

  protected XmlExportDriver(ServiceManager sm, ServiceContext sc) {
    super(sm, sc);
  }

  protected XmlExportDriver(ServiceContext sc) {
    this(ServiceLocator.getServiceManager(), sc);
  }

  /**
   * Creates an output stream, marshalls the haul, and then closes the output stream.
   */
  protected final <H extends Haul<I, U>, I, U> void marshal(Type<H, I, U> type, U uuid, Marshaller marshaller, H haul) throws Exception {
    OutputStream os = createOutputStream(type, uuid);
    ContentHandler handler = haul.createCustomContentHandler(os);
    try {
      if (handler != null) {
        marshaller.marshal(haul, handler);
      } else {
        marshaller.marshal(haul, os);
      }
    } finally {
      if (handler != null)
        haul.destroyCustomContentHandler(handler);
      destroyOutputStream(type, uuid, os);
    }
  }
  /**
   * Creates the output stream to which XML should be output.
   */
  protected abstract <H extends Haul<I, U>, I, U> OutputStream createOutputStream(Type<H, I, U> type, U uuid) throws Exception;

  /**
   * Destroys the output stream after we're done with it.  This may include closing the stream but may also be deleting the stream
   */
  protected abstract <H extends Haul<I, U>, I, U> void destroyOutputStream(Type<H, I, U> type, U uuid, OutputStream os) throws Exception;

  @Override
  protected final <H extends Haul<I, U>, I, U> Consumer<I, H, U> createConsumer(Type<H, I, U> type) {
    return new XmlConsumer<I, H, U>(type, this, getServiceManager(), getServiceContext());
  }
}

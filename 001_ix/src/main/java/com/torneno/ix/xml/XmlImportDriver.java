/*
 * Base for import drivers that read hauls from XML. createProducer gives each type an XmlProducer
 * bound to this driver and the service context. Subclasses supply the data source through
 * createInputStream and the parsing step through unmarshal.
 */
package com.torneno.ix.xml;

import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Producer;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;

import java.io.InputStream;

import javax.xml.bind.Unmarshaller;

public abstract class XmlImportDriver extends ImportDriver {

  protected XmlImportDriver(ServiceManager manager, ServiceContext context) {
    super(manager, context);
  }

  protected XmlImportDriver(ServiceContext context) {
    this(ServiceLocator.getServiceManager(), context);
  }

  @Override
  protected <H extends Haul<I, U>, I, U> Producer<U, H, I> createProducer(Type<H, I, U> type) {
    // The producer receives this driver and the service context but not the service manager.
    return new XmlProducer<U, H, I>(type, this, getServiceContext());
  }

  /**
   * Must return the haul for uuid, parsed with the unmarshaller the caller supplies.
   */
  protected abstract <H extends Haul<I, U>, I, U> H unmarshal(Type<H, I, U> type, U uuid, Unmarshaller unmarshaller) throws Exception;

  protected abstract <H extends Haul<I, U>, I, U> InputStream createInputStream(Type<H, I, U> type, U uuid) throws Exception;
}

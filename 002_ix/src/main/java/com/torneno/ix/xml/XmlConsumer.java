/*
 * Writes one object into an export through the driver, but only on the reference's final pass;
 * earlier passes return the UUID untouched. On that pass it records diagnostics, lets the haul
 * write its binary resources, and then serializes the haul. If the haul class has an
 * XmlElementAdapter, the haul is turned into a DOM element and written to the driver's output
 * stream. Otherwise a JAXB marshaller with the namespace prefix mapper and the service-context
 * adapters is passed to driver.marshal. Any failure becomes a ConsumerException with
 * IX_OBJECT_XML_SERIALIZE at error level.
 */
package com.torneno.ix.xml;

import com.torneno.ix.Consumer;
import com.torneno.ix.ConsumerException;
import com.torneno.ix.Haul;
import com.torneno.ix.Reference;
import com.torneno.ix.Type;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.xml.adapters.ProcessModelAdapter;
import com.torneno.ix.xml.adapters.XmlElementAdapter;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.util.JAXBDefaultNamespacePrefixMapper;

import java.io.OutputStream;

import javax.xml.bind.Marshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.w3c.dom.Element;

/**
 * @param <I> int or String id (depending on Haul subclass)
 * @param <H> Haul subclass
 * @param <U> Uuid subclass
 */
class XmlConsumer<I, H extends Haul<I, U>, U> implements Consumer<I, H, U> {

  private final XmlExportDriver driver;
  private final Type<H, I, U> type;
  private final ServiceManager sm;
  private final ServiceContext sc;

  XmlConsumer(Type<H, I, U> type, XmlExportDriver driver, ServiceManager sm, ServiceContext sc) {
    this.type = type;
    this.driver = driver;
    this.sm = sm;
    this.sc = sc;
  }

  @Override
  public U consume(H haul, I id, U uuid, Reference currentObject) throws ConsumerException {
    if (!currentObject.isFinalPass()) {
      return uuid;
    }

    try {
      driver.getDiagnostics().addPackageDiagnostic(type, id, uuid, new Diagnostic("Exporting binary resources."));
      // Resources are written before the XML, each step preceded by its own diagnostic.
      haul.writeResources(sm, sc, id, uuid, driver);

      driver.getDiagnostics().addPackageDiagnostic(type, id, uuid, new Diagnostic("Serializing object to XML."));
      marshall(uuid, haul);

      return uuid;
    } catch (Exception e) {
      throw new ConsumerException(ErrorCode.IX_OBJECT_XML_SERIALIZE, haul, type, id, uuid, e, Diagnostic.Level.ERROR);
    }
  }

  protected void marshall(U uuid, H haul) throws Exception {
    Class<? extends Haul<I, U>> haulClass = type.getHaulClass();

    XmlElementAdapter<H> haulXmlElementAdapter = XmlElementAdapter.getElementXmlAdapter(haulClass);

    if (haulXmlElementAdapter == null) {
      Marshaller marshaller = XmlContext.context.createMarshaller();
      marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new JAXBDefaultNamespacePrefixMapper());

      marshallUsingMarshaller(uuid, haul, marshaller);
    } else {
      marshallUsingXmlAdapter(uuid, haul, haulXmlElementAdapter);
    }
  }

  protected void marshallUsingMarshaller(U uuid, H haul, Marshaller marshaller) throws Exception {
    marshaller.setEventHandler(new ValidationEventHandler() {
      @Override
      public boolean handleEvent(ValidationEvent event) {
        // Returning false makes JAXB abort marshalling at the first validation event instead of
        // continuing.
        return false;
      }
    });

    registerCustomAdapters(marshaller);

    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

    driver.marshal(type, uuid, marshaller, haul);
  }

  /**
   * Registers all the custom XML adapters (such as {@link NamedTypedValueAdapter} with the {@link Marshaller}
   * so that it can marshal the specified object.
   */
  private void registerCustomAdapters(Marshaller marshaller) {
    // The adapters are obtained for this consumer's service context and registered on each new
    // marshaller.
    for (XmlAdapter<Element, ?> adapter : XmlContext.getServiceContextSensitiveXmlAdapters(sc)) {
      marshaller.setAdapter(adapter);
    }
  }

  protected void marshallUsingXmlAdapter(U uuid, H haul, XmlElementAdapter<H> haulXmlElementAdapter) throws Exception {
    Element haulDom;

    try {
      // The element adapter reads the service context from ProcessModelAdapter.SC; the finally
      // removes it even if marshal throws.
      ProcessModelAdapter.SC.set(sc);
      haulDom = haulXmlElementAdapter.marshal(haul);
    } finally {
      ProcessModelAdapter.SC.remove();
    }

    OutputStream os = driver.createOutputStream(type, uuid);
    try {
      haulXmlElementAdapter.serialize(haulDom, os);
    } finally {
      // The stream is handed back through destroyOutputStream whether or not serialize throws.
      driver.destroyOutputStream(type, uuid, os);
    }
  }

  @Override
  public void postTransportUpdate(H haul, I sourceId, U destinationId) throws ConsumerException {
    // No-op ok
  }
}

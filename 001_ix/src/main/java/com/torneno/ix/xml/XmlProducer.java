/*
 * Turns one exported object back into its haul during import by reading XML through an
 * XmlImportDriver. produce records a diagnostic, then unmarshall chooses between two paths. When
 * the haul class has an XmlElementAdapter, the raw stream is parsed into a DOM element and handed
 * to that adapter. Otherwise a JAXB Unmarshaller from the shared XmlContext is configured with the
 * service-context adapters and passed to the driver, which reads the object. A failure on either
 * path reaches the caller as a ProducerException.
 */
package com.torneno.ix.xml;

import com.torneno.ix.Haul;
import com.torneno.ix.Producer;
import com.torneno.ix.ProducerException;
import com.torneno.ix.Type;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.xml.adapters.XmlElementAdapter;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.InputStream;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;

@SuppressWarnings({ "rawtypes", "unchecked" })
class XmlProducer<U, H extends Haul<I, U>, I> implements Producer<U, H, I> {

    private final XmlImportDriver driver;

    private final Type<H, I, U> type;

    private final ServiceContext sc;

    XmlProducer(Type<H, I, U> type, XmlImportDriver driver, ServiceContext sc) {
        this.type = type;
        this.driver = driver;
        this.sc = sc;
    }

    @Override
    public H produce(U uuid, I id) throws ProducerException {
        try {
            driver.getDiagnostics().add(type, uuid, id, new Diagnostic("De-serializing object from XML."));
            return unmarshall(uuid);
        } catch (Exception e) {
            throw new ProducerException(ErrorCode.IX_OBJECT_XML_DESERIALIZE, type, uuid, id, e);
        }
    }

    /**
     * Reads the data for an object from the import driver and unmarshals it as XML.
     *
     * @param uuid
     *            used to identify the object to be imported
     */
    protected H unmarshall(U uuid) throws Exception {
        Class<? extends Haul<I, U>> haulClass = type.getHaulClass();
        XmlElementAdapter<H> haulXmlElementAdapter = (XmlElementAdapter) XmlElementAdapter.getElementXmlAdapter(haulClass);

        // When no element adapter is found for the haul class, the plain JAXB path is used.
        if (haulXmlElementAdapter == null) {
            Unmarshaller unmarshaller = XmlContext.context.createUnmarshaller();
            return unmarshallUsingUnmarshaller(uuid, unmarshaller);
        }

        return unmarshallUsingXmlAdapter(uuid, haulXmlElementAdapter);
    }

    protected H unmarshallUsingUnmarshaller(U uuid, Unmarshaller unmarshaller) throws Exception {
        unmarshaller.setEventHandler(new ValidationEventHandler() {
            @Override
            public boolean handleEvent(ValidationEvent event) {
                // Returning false makes JAXB stop unmarshalling at the first validation event, so
                // malformed XML fails the import instead of yielding a partial haul.
                return false;
            }
        });
        // Adapters are set on each unmarshaller because they need the service context held by this
        // producer.
        registerCustomAdapters(unmarshaller);

        H haul = (H) driver.unmarshal(type, uuid, unmarshaller);
        return haul;
    }

    void registerCustomAdapters(Unmarshaller unmarshaller) {
        for (XmlAdapter<Element, ?> adapter : XmlContext.getServiceContextSensitiveXmlAdapters(sc)) {
            unmarshaller.setAdapter(adapter);
        }
    }

    protected H unmarshallUsingXmlAdapter(U uuid, XmlElementAdapter<H> haulXmlElementAdapter) throws Exception {
        InputStream is = driver.createInputStream(type, uuid);
        try {
            Element rootElement = haulXmlElementAdapter.deserialize(is);
            return haulXmlElementAdapter.unmarshal(rootElement);
        } finally {
            // Closed in finally so the stream from the driver is released even when
            // deserialization throws.
            IOUtils.closeQuietly(is);
        }
    }
}

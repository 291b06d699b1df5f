/*
 * Builds one imported object (haul) of a given type. For types other than data types, produce
 * first finalizes data type imports. A locked dependent object is then handed to the type's haul
 * producer. Any other object is deserialized from a stream supplied by the driver, through the
 * haul class's element adapter if one exists or a plain JAXB unmarshaller otherwise. Failures are
 * wrapped in ProducerException and passed through propagate, which relabels failures of locked
 * dependent data types.
 */
package com.torneno.ix.xml;

import com.torneno.ix.DependentHaulProducer;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportFinalizer;
import com.torneno.ix.Producer;
import com.torneno.ix.ProducerException;
import com.torneno.ix.Type;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.xml.adapters.ProcessModelAdapter;
import com.torneno.ix.xml.adapters.XmlElementAdapter;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * @param <H> type of Haul
 * @param <I> type of internal identifier
 * @param <U> type of UUID Id
 */
class XmlProducer<U, H extends Haul<I, U>, I> implements Producer<U, H, I> {

    /**
     * Supplies input streams, diagnostics and the haul data cache holding the locked dependent
     * objects.
     */
    private final XmlImportDriver driver;
    private final Type<H, I, U> type;
    private final ServiceContext context;

    XmlProducer(Type<H, I, U> type, XmlImportDriver driver, ServiceContext sc) {
        this.type = type;
        this.driver = driver;
        this.context = sc;
    }

    @Override
    public H produce(final U uuid, I id) throws ProducerException {
        //Unless we're unmarshalling a data type, finalize data type imports first since the unmarshaller
        //may need access to them.
        if (!Type.DATATYPE.equals(type)) {
            Type.DATATYPE.getImportFinalizer().get().finalize(driver, context);
        }

        try {
            // Objects in the cache's locked dependent map are never read from XML; the type's own
            // haul producer builds them from the uuid and context.
            if (this.driver.getHaulDataCache().getLockedDependentObjects(type).containsKey(uuid)) {
                driver.getDiagnostics().addPackageDiagnostic(type, uuid, id, new Diagnostic("Generating haul (this is a dependent object)."));
                Optional<DependentHaulProducer<H, I, U>> haulProducer = type.getHaulProducer();
                if (!haulProducer.isPresent()) {
                    // Without a haul producer a locked dependent cannot be built; the catch below
                    // wraps this as a haul producer failure like any other error in this branch.
                    throw new IllegalStateException("There is no way to produce a haul for this type of locked dependent. type: " + type + ", uuid: " + uuid + ", id: " + id);
                }
                return haulProducer.get().produce(uuid, context);
            }
        } catch (Exception e) {
            // propagate never returns normally, and the throw is there only because its declared
            // return type is ProducerException.
            throw propagate(new ProducerException(ErrorCode.IX_OBJECT_HAUL_PRODUCER_FAILED, type, uuid, id, e, Diagnostic.Level.ERROR));

        }

        try {
            driver.getDiagnostics().addPackageDiagnostic(type, uuid, id, new Diagnostic("De-serializing object from XML."));
            // Reached only when the object is not a locked dependent, or the map lookup did not
            // match it.
            return unmarshall(uuid);
        } catch (Exception e) {
            throw propagate(new ProducerException(ErrorCode.IX_OBJECT_XML_DESERIALIZE, type, uuid, id, e, Diagnostic.Level.ERROR));


        }
    }

    //A locked datatype will fail unmarshalling when its dependencies are locked.  We need to track this failure as a locked dependency
    //failure instead of a generic unmarshal failure.
    private ProducerException propagate(ProducerException pe) throws ProducerException {
        // Always ends by throwing, either the given exception or a replacement.
        Map<U, I> lockedDeps = driver.getHaulDataCache().getLockedDependentObjects(type);
        //if the source is a locked dependent data type
        if (lockedDeps.containsKey(pe.getSourceId()) && Type.DATATYPE == type) {
            // Replacement happens only when this producer handles data types and the failing
            // source id is locked; the original exception is kept as the cause. For any other
            // type, the original error code stands even if the uuid is locked.
            throw new ProducerException(ErrorCode.IX_DEPENDENT_DATATYPE_TRANSPORT_FAILED, pe.getType(), pe.getSourceId(), pe.getDestinationId(), pe,
                    Diagnostic.Level.ERROR);
        }
        throw pe;
    }

    /**
     * If createInputStream throws, there is nothing to release; once a stream exists, the driver's
     * destroyInputStream runs after success or failure.
     */
    protected H unmarshall(U uuid) throws Exception {
        InputStream is = driver.createInputStream(type, uuid);
        try {
            H haul = deserializeHaul(uuid, is);
            return haul;
        } finally {
            driver.destroyInputStream(type, uuid, is);
        }
    }

    private H deserializeHaul(final U uuid, InputStream is) throws Exception {
        Class<H> haulClass = type.getHaulClass();
        // getElementXmlAdapter yields null when the haul class has no element adapter, and then a
        // fresh unmarshaller from the shared XmlContext is used.
        XmlElementAdapter<H> haulXmlElementAdapter = XmlElementAdapter.getElementXmlAdapter(haulClass);

        final Object o;
        if (haulXmlElementAdapter == null) {
            Unmarshaller unmarshaller = XmlContext.context.createUnmarshaller();
            o = unmarshallUsingUnmarshaller(is, unmarshaller);
        } else {
            // Gives the adapter a fallback that unmarshals a DOM node with a fresh unmarshaller,
            // set up the same way as the stream path.
            haulXmlElementAdapter.setDefaultUnmarshaller(new XmlElementAdapter.Unmarshaller<H>() {
                @Override
                public H unmarshall(Node n) throws Exception {
                    return haulClass.cast(unmarshallUsingUnmarshaller(n, XmlContext.context.createUnmarshaller()));
                }
            });
            o =  unmarshallUsingXmlAdapter(is, haulXmlElementAdapter);
        }

        // If the XML root maps to a class other than the haul class, this cast throws and produce
        // reports the error as a deserialize failure.
        return haulClass.cast(o);
    }

    /**
     * Aborts deserialization on any ValidationEvent
     */
    private Object unmarshallUsingUnmarshaller(InputStream is, Unmarshaller unmarshaller) throws Exception {
        // Returning false for every event, warning or error, makes unmarshal throw instead of
        // returning an object; produce wraps that exception as a deserialize error.
        unmarshaller.setEventHandler(new ValidationEventHandler() {
            @Override
            public boolean handleEvent(ValidationEvent event) {
                return false;
            }
        });
        registerCustomAdapters(unmarshaller);
        return unmarshaller.unmarshal(is);
    }

    /**
     * Aborts deserialization on any ValidationEvent
     */
    private Object unmarshallUsingUnmarshaller(Node node, Unmarshaller unmarshaller) throws Exception {
        // Same setup as the stream variant, used by the element adapter's fallback on a DOM node.
        unmarshaller.setEventHandler(new ValidationEventHandler() {
            @Override
            public boolean handleEvent(ValidationEvent event) {
                return false;
            }
        });
        registerCustomAdapters(unmarshaller);
        return unmarshaller.unmarshal(node);
    }

    private void registerCustomAdapters(Unmarshaller unmarshaller) {
        // Each adapter is built for this producer's service context and is registered under its
        // own class. This is repeated for every new unmarshaller because none are reused.
        for (XmlAdapter<Element, ?> customAdapter : XmlContext.getServiceContextSensitiveXmlAdapters(context)) {
            unmarshaller.setAdapter(customAdapter);
        }
    }

    private Object unmarshallUsingXmlAdapter(InputStream is, XmlElementAdapter<?> haulXmlElementAdapter) throws Exception {
        try {
            // The context is set on ProcessModelAdapter.SC only for the duration of this call and
            // cleared in finally, even when parsing fails.
            ProcessModelAdapter.SC.set(context);
            // Parses the stream into a DOM root element first, then maps that element to the haul.
            Element rootElement = haulXmlElementAdapter.deserialize(is);
            return haulXmlElementAdapter.unmarshal(rootElement);
        } finally {
            ProcessModelAdapter.SC.remove();
        }
    }

}

/*
 * Converts a process model to and from a DOM element by delegating to a process port service. The
 * service is found from a ServiceContext held per thread in SC. The instance methods only call the
 * static helpers, which callers can also use directly. A null input returns null without touching
 * SC. Otherwise SC must already be set on the current thread, or IllegalStateException is thrown.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessPortService;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.w3c.dom.Element;

public class ProcessModelAdapter extends XmlAdapter<Element, ProcessModel> {
    /**
     * Each thread sees only the context it set itself; this class only reads it.
     */
    public static final ThreadLocal<ServiceContext> SC = new ThreadLocal<ServiceContext>();

    /*
     * (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
     */
    @Override
    public Element marshal(ProcessModel pm) throws Exception {
        return fromProcessModel(pm);
    }

    public static Element fromProcessModel(ProcessModel pm) {
        if (pm == null) {
            return null;
        }
        ServiceContext sc = SC.get();
        if (sc == null) {
            throw new IllegalStateException("ServiceContext was never set");
        }
        ProcessPortService pps = ServiceLocator.getProcessPortService(sc);
        try {
            // The service returns a Document and only its root element is kept. Any exception from
            // the service is wrapped in IllegalStateException.
            return pps.serializeProcessModel(pm).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("Could not serialize Process Model into DOM tree", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
     */
    @Override
    public ProcessModel unmarshal(Element pmXmlRootElement) throws Exception {
        return toProcessModel(pmXmlRootElement);
    }

    public static ProcessModel toProcessModel(Element pmXmlRootElement) {
        if (pmXmlRootElement == null) {
            return null;
        }
        ServiceContext sc = SC.get();
        if (sc == null) {
            throw new IllegalStateException("ServiceContext was never set");
        }
        ProcessPortService pps = ServiceLocator.getProcessPortService(sc);
        try {
            // Reads through the service's ix-specific deserialize call; failures are wrapped in
            // IllegalStateException just as in writing.
            return pps.deserializeProcessModelForIx(pmXmlRootElement);
        } catch (Exception e) {
            throw new IllegalStateException("Could not de-serialize DOM tree into Process Model", e);
        }
    }
}

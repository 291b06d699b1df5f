/*
 * Converts a ProcessModel to and from a DOM Element for JAXB by delegating to ProcessPortService,
 * looked up from ServiceLocator with the ServiceContext stored at construction. marshal serializes
 * the model and returns the resulting document's root element; unmarshal hands the element to
 * deserializeProcessModelForIx. Null maps to null both ways, and a null context is rejected up
 * front.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessPortService;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.w3c.dom.Element;

public class ProcessModelAdapter extends XmlAdapter<Element, ProcessModel> {

    private final ServiceContext sc;

    public ProcessModelAdapter(ServiceContext sc) {
        if (sc == null) {
            throw new NullPointerException("Null ServiceContext not allowed");
        }
        this.sc = sc;
    }
    
    @Override
    public Element marshal(ProcessModel pm) throws Exception {
        if (pm == null) {
            return null;
        } else {
            // The service is looked up again on every call instead of being kept in a field.
            ProcessPortService pps = ServiceLocator.getProcessPortService(sc);
            return pps.serializeProcessModel(pm).getDocumentElement();
        }
    }

    @Override
    public ProcessModel unmarshal(Element pmXmlRootElement) throws Exception {
        if (pmXmlRootElement == null) {
            return null;
        } else {
            ProcessPortService pps = ServiceLocator.getProcessPortService(sc);
            // The element passed in must be the process model's root element, matching what
            // marshal returns.
            return pps.deserializeProcessModelForIx(pmXmlRootElement);
        }
    }

}

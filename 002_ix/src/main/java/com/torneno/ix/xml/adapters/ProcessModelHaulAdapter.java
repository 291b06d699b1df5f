package com.torneno.ix.xml.adapters;

import com.torneno.ix.data.ProcessModelHaul;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.util.DOMUtils;
import com.torneno.util.Jaxb;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This adapter is to marshall and unmarshall process model haul.
 * The process model element is serialized outside of JAXB through
 * {@link com.torneno.ix.xml.adapters.ProcessModelAdapter ProcessModelAdapter} and inserted
 * into the marshalled haul before its isPublished element.
 */
public class ProcessModelHaulAdapter extends XmlElementAdapter<ProcessModelHaul> {

    private static final DocumentBuilder DOM_BUILDER = newDocumentBuilder();

    @Override
    public Element marshal(ProcessModelHaul haul) throws Exception {
        Document doc = DOM_BUILDER.newDocument();
        ProcessModel pm = haul.getProcessModel();

        if (pm == null) {
            // empty process model, so just write out the vanilla JAXB output
            Jaxb.marshal(haul).toNode(doc);
        } else {
            // marshall process model element outside of jaxb
            Element pmNode = ProcessModelAdapter.fromProcessModel(pm);

            // manipulate the process model element to get it into the doc
            pmNode = (Element) doc.adoptNode(pmNode);
            // first marshal without the pm
            haul.setProcessModel(null);
            try {
                Jaxb.marshal(haul).toNode(doc);
            } finally {
                // Restored in finally so the caller's haul keeps its process model even when
                // marshalling throws.
                haul.setProcessModel(pm);
            }
            // then cut and paste in the marshalled pm
            Element root = doc.getDocumentElement();
            // If no isPublished child exists, the reference is null and DOM appends the process
            // model as the last child.
            root.insertBefore(pmNode, DOMUtils.findFirstChildNamed(root, "isPublished"));
        }
        return doc.getDocumentElement();
    }

    @Override
    public ProcessModelHaul unmarshal(Element element) throws Exception {
        return (ProcessModelHaul) Jaxb.unmarshal(ProcessModelHaul.class).from(element);
    }

    /**
     * Returns a DocumentBuilder ready for use.
     */
    private static DocumentBuilder newDocumentBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception e) {
            // A failure here surfaces during class initialization, so the adapter cannot be used
            // at all.
            throw new IllegalStateException("Could not retrieve DOM Builder!", e);
        }
    }
}

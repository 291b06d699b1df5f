package com.torneno.ix.xml.adapters;

import com.torneno.util.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract class to extend in order to define an XmlAdapter whose marshalled object is an Element (DOM).
 *
 * @param <BoundType> The type that will be marshalled into Element.
 */
public abstract class XmlElementAdapter<BoundType> extends XmlAdapter<Element, BoundType> {

    /**
     * Gets the XmlElementAdapter associated with the annotated class.
     *
     * @param <BoundType> The type that will be marshalled into Element by the associated XmlElementAdapter.
     * @param clazz Class supposedly annotated with @XmlJavaTypeAdapter.
     * @return XmlElementAdapter as specified by the @XmlJavaTypeAdapter annotation
     *              if it exists and is a subclass of XmlElementAdapter,
     *              null if adapter is not defined for the given class.
     * @throws IllegalStateException Thrown if adapter class is found but cannot be instantiated.
     */
    public static <BoundType> XmlElementAdapter<BoundType> getElementXmlAdapter(Class<?> clazz) {
        XmlJavaTypeAdapter annotation = clazz.getAnnotation(XmlJavaTypeAdapter.class);

        // No XmlAdapter has been defined for the given class.
        if (annotation == null) {
            return null;
        }

        Class<? extends XmlAdapter> xmlAdapterClass = annotation.value();

        // The defined XmlAdapter is not an XmlElementAdapter - therefore, we return null.
        if (!XmlElementAdapter.class.isAssignableFrom(xmlAdapterClass)) {
            return null;
        }

        try {
            return (XmlElementAdapter<BoundType>) xmlAdapterClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot instantiate the adapter " + xmlAdapterClass +
                    " specified by the @" + XmlJavaTypeAdapter.class.getSimpleName() +
                    " annotation on " + clazz.getName(), e);
        }
    }

    /**
     * Serializes Element into given output stream.
     *
     * @param e Element to serialize out into output stream.
     * @param os OutputStream into which we will serialize the object.
     * @throws IOException
     */
    public void serialize(Element e, OutputStream os) throws IOException {
        DOMUtils.serializeAsDocument(e, os);
    }

    public Element deserialize(InputStream is) throws Exception {
        Document root = DOMUtils.parseDocument(is);
        return root.getDocumentElement();
    }

}

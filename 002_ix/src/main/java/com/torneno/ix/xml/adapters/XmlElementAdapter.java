/*
 * Serves as a base for adapters that map a bound type to and from a DOM Element. Subclasses may
 * consult an optional pluggable unmarshaller as their default path. A static lookup builds an
 * adapter from a class's XmlJavaTypeAdapter annotation, and stream helpers write an element out or
 * read one back as a document root.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.util.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XmlElementAdapter<BoundType> extends XmlAdapter<Element, BoundType> {

  /**
   * Stays null until set, and subclasses choose their own fallback when it is null.
   */
  private Unmarshaller<BoundType> defaultUnmarshaller;

  public Unmarshaller<BoundType> getDefaultUnmarshaller() {
    return defaultUnmarshaller;
  }
  public void setDefaultUnmarshaller(Unmarshaller<BoundType> defaultUnmarshaller) {
    this.defaultUnmarshaller = defaultUnmarshaller;
  }

  public interface Unmarshaller<H> {
    H unmarshall(Node xml) throws Exception;
  }

  @SuppressWarnings("unchecked")
  public static <BoundType> XmlElementAdapter<BoundType> getElementXmlAdapter(Class<?> clazz) {
    XmlJavaTypeAdapter annotation = clazz.getAnnotation(XmlJavaTypeAdapter.class);
    if (annotation == null) {
      return null;
    }

    Class<? extends XmlAdapter> xmlAdapterClass = annotation.value();
    if (!XmlElementAdapter.class.isAssignableFrom(xmlAdapterClass)) {
      return null;
    }

    try {
      return (XmlElementAdapter<BoundType>) xmlAdapterClass.newInstance();
    } catch (Exception e) {
      // Instantiation failures are rethrown unchecked, naming both the adapter and the annotated
      // class.
      throw new IllegalStateException("Cannot instantiate the adapter " +
          xmlAdapterClass + " specified by the @" + XmlJavaTypeAdapter.class.getSimpleName() +
          " annotation on " + clazz.getName(), e);
    }
  }

  public void serialize(Element e, OutputStream os) throws IOException {
    DOMUtils.serializeAsDocument(e, os);
  }

  public Element deserialize(InputStream is) throws Exception {
    // The whole stream is parsed, and only its root element is returned.
    Document root = DOMUtils.parseDocument(is);
    return root.getDocumentElement();
  }
}

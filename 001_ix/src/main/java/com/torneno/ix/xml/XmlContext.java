/*
 * Builds one shared JAXB context covering every Haul class when the class loads. It also hands out
 * fresh XML adapters bound to a given service context, for use alongside that shared context.
 */
package com.torneno.ix.xml;

import com.torneno.ix.Type;
import com.torneno.ix.xml.adapters.GenericTypedValueAdapter;
import com.torneno.ix.xml.adapters.NamedTypedValueAdapter;
import com.torneno.ix.xml.adapters.ProcessModelAdapter;
import com.torneno.ix.xml.adapters.TypedValueAdapter;
import com.torneno.services.ServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

class XmlContext {
  private final static Logger LOG = Logger.getLogger(XmlContext.class);

  static final JAXBContext context;

  static {
    try {
      // The class array comes from Type.HAUL_CLASSES, and the empty property map leaves JAXB on
      // its default settings.
      context = JAXBContext.newInstance(Type.HAUL_CLASSES.toArray(new Class<?>[] {}), Collections.<String, Object> emptyMap());
    } catch (JAXBException ex) {
      // Rethrowing as an Error makes class initialization fail, so any later use of XmlContext
      // gets NoClassDefFoundError rather than a null context.
      throw new AssertionError(ex);
    } catch (NoClassDefFoundError error) {
        // The message is logged before rethrowing so the failed load can be traced back to this
        // context setup.
        LOG.error("Failed to initialize JAXBContext as one of the Haul classes failed to load.");
      throw error;
    }
  }
  
  /**
   * Each call builds four new adapter instances bound to sc, so adapters are never shared between
   * service contexts.
   */
  static List<XmlAdapter<Element, ?>> getServiceContextSensitiveXmlAdapters(ServiceContext sc) {
    List<XmlAdapter<Element, ?>> xmlAdapters = new ArrayList<>();
    xmlAdapters.add(new TypedValueAdapter(sc));
    xmlAdapters.add(new NamedTypedValueAdapter(sc));
    xmlAdapters.add(new GenericTypedValueAdapter(sc));
    xmlAdapters.add(new ProcessModelAdapter(sc));
    return xmlAdapters;
  }
}

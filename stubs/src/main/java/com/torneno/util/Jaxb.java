/* Stand-in for the server platform (not part of ix): JAXB marshalling of one object to a DOM node and back, with one
 * JAXB context per class. */
package com.torneno.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

public final class Jaxb {
  private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

  private Jaxb() {
  }

  public static Marshalling marshal(Object value) {
    return new Marshalling(value);
  }

  public static <T> Unmarshalling<T> unmarshal(Class<T> type) {
    return new Unmarshalling<>(type);
  }

  private static JAXBContext context(Class<?> type) throws JAXBException {
    JAXBContext c = CONTEXTS.get(type);
    if (c == null) {
      c = JAXBContext.newInstance(type);
      CONTEXTS.put(type, c);
    }
    return c;
  }

  public static final class Marshalling {
    private final Object value;

    private Marshalling(Object value) {
      this.value = value;
    }

    /** Appends the object's XML to the node (e.g. an empty Document). */
    public void toNode(Node node) throws JAXBException {
      context(value.getClass()).createMarshaller().marshal(value, node);
    }
  }

  public static final class Unmarshalling<T> {
    private final Class<T> type;

    private Unmarshalling(Class<T> type) {
      this.type = type;
    }

    public T from(Node node) throws JAXBException {
      return context(type).createUnmarshaller().unmarshal(node, type).getValue();
    }
  }
}

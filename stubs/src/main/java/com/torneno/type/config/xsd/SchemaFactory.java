/* Stand-in for the server platform (not part of ix): builds org.eclipse.xsd schemas from XSD documents. The schemas that
 * an XSD imports or includes are asked of the given locator; with none (or when it has none), an empty schema of the
 * namespace stands in, so nothing is read from disk or network. Imports are resolved when the schema is built. */
package com.torneno.type.config.xsd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.impl.XSDImportImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.eclipse.xsd.util.XSDSchemaLocator;
import org.w3c.dom.Document;

public final class SchemaFactory {
  private SchemaFactory() {
  }

  public static XSDSchema getSchema(InputStream xsd) {
    return getSchema(xsd, null);
  }

  public static XSDSchema getSchema(Document xsd, XSDSchemaLocator locator) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XSDResourceImpl.serialize(out, xsd);
    return getSchema(new ByteArrayInputStream(out.toByteArray()), locator);
  }

  private static XSDSchema getSchema(InputStream xsd, XSDSchemaLocator locator) {
    ResourceSet resourceSet = new ResourceSetImpl();
    XSDResourceImpl resource = new XSDResourceImpl(URI.createURI("http://ix.stand-in/datatype.xsd"));
    resource.eAdapters().add(new LocatorAdapter(locator));
    resourceSet.getResources().add(resource);
    try {
      resource.load(xsd, null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    XSDSchema schema = resource.getSchema();
    for (XSDSchemaContent content : schema.getContents()) {
      if (content instanceof XSDImportImpl) {
        ((XSDImportImpl) content).importSchema();
      }
    }
    return schema;
  }

  private static final class LocatorAdapter extends AdapterImpl implements XSDSchemaLocator {
    private final XSDSchemaLocator locator;

    LocatorAdapter(XSDSchemaLocator locator) {
      this.locator = locator;
    }

    @Override
    public boolean isAdapterForType(Object type) {
      return type == XSDSchemaLocator.class;
    }

    @Override
    public XSDSchema locateSchema(XSDSchema schema, String namespace, String rawLocation, String resolvedLocation) {
      XSDSchema located = locator == null ? null : locator.locateSchema(schema, namespace, rawLocation, resolvedLocation);
      if (located == null) {
        located = XSDFactory.eINSTANCE.createXSDSchema();
        located.setTargetNamespace(namespace == null ? schema.getTargetNamespace() : namespace);
      }
      return located;
    }
  }
}

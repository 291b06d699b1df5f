/*
 * Converts a TypedValue to a DOM element and back through the typed-value XML conversion helper,
 * passing along the service context it was built with. Marshalling wraps the converter's XML
 * string in a typedValue element and parses it. Unmarshalling adds one fallback for email-address
 * values that come back empty.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.process.xmlconversion.TypedValueConverter;
import com.torneno.process.xmltransformation.TypedValueAsXmlVariantTransformationHelper;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.util.DOMUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Deprecated
public class TypedValueAdapter extends XmlAdapter<Element, TypedValue>
{

  //service context passed to the value conversions
  private final ServiceContext sc;

  /**
   * Leaves the context null, and that null is handed to every conversion call.
   */
  public TypedValueAdapter() {
    sc = null;
  }

  public TypedValueAdapter(ServiceContext sc) {
    this.sc = Preconditions.checkNotNull(sc, "Null ServiceContext not allowed");
  }

  @Override
  public Element marshal(TypedValue tv)
    throws Exception
  {
    if (tv == null) return null;
    String xmlStr =
        TypedValueAsXmlVariantTransformationHelper.TypedValueConverter.toXML(tv, null, sc);
    // The converter returns a string, so the wrapper gives the parsed result a single typedValue
    // root element.
    xmlStr = "<typedValue>" + xmlStr + "</typedValue>";
    Document doc = DOMUtils.parseDocument(xmlStr);
    return doc.getDocumentElement(); 
  }

  @Override
  public TypedValue unmarshal(Element e)
    throws Exception
  {
    if (e == null)
      return null;
    TypedValue tv = TypedValueAsXmlVariantTransformationHelper.TypedValueConverter.fromXML(e, sc);

    // An email address that came back empty is read again from its value element, typed explicitly as an email address
    if (tv != null && AppianTypeLong.EMAIL_ADDRESS.equals(tv.getInstanceType())
        && Strings.isNullOrEmpty((String) tv.getValue())) {
      // The first child named value is matched regardless of namespace. If there is none, the
      // empty result is returned as is.
      Element v = (Element) DOMUtils.findFirstChildIgnoringNamespace(e, "value");
      if (null != v) {
        TypeService ts = ServiceLocator.getTypeService(sc);
        QName qName = ts.getType(AppianTypeLong.EMAIL_ADDRESS).getQualifiedName();
        // This adds the email type's QName as an xsi:type attribute on the caller's element in
        // place. The converter then reads only that value element as an email address.
        DOMUtils.addXsiTypeAttribute(v, qName, v);
        tv = TypedValueConverter.fromXmlValue(v, null, sc);
      }
    }
    return tv; 
  }
}

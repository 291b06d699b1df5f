package com.torneno.ix.xml;

import com.torneno.ix.data.SiteHaul;
import com.torneno.ix.xml.adapters.XmlElementAdapter;
import com.torneno.sites.SitePage;
import com.torneno.type.refs.Ref;
import com.torneno.uicontainer.TaskReportRefImpl;
import com.torneno.util.Jaxb;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SiteHaulAdapter extends XmlElementAdapter<SiteHaul> {
  private static final String LEGACY_UI_OBJECT_UUID_TAG = "appianObjectUuid";

  @Override
  public Element marshal(SiteHaul haul) throws Exception {
    DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    Document doc = documentBuilder.newDocument();
    Jaxb.marshal(haul).toNode(doc);
    return doc.getDocumentElement();
  }

  @Override
  public SiteHaul unmarshal(Element xml) throws Exception {
    if (xml != null) {
      NodeList legacyTags = xml.getElementsByTagName(LEGACY_UI_OBJECT_UUID_TAG);
      if (legacyTags != null && legacyTags.getLength() > 0) {
        //  We have special handling for unmarshalling the legacy site export format
        Node legacyTag = legacyTags.item(0);
        Node legacyTagContents = legacyTag.getFirstChild();
        String uiObjectUuid = legacyTagContents == null ? null : legacyTagContents.getNodeValue();

        //  Remove the legacy tag from the xml before the default unmarshalling.
        legacyTag.getParentNode().removeChild(legacyTag);

        SiteHaul haul = unmarshalDefault(xml);

        //  Now we need to add the legacy uuid to the site page's ui_object_uuid.

        //  The legacy uuid populates the ui object of the first page.
        SitePage page = haul.getSite().getPages().get(0);
        page.setUiObject((Ref<Long, String>) new TaskReportRefImpl(uiObjectUuid));

        return haul;
      }
    }
    return unmarshalDefault(xml);
  }

  private SiteHaul unmarshalDefault(Node xml) throws Exception {
    Unmarshaller<SiteHaul> defaultUnmarshaller = getDefaultUnmarshaller();
    if (defaultUnmarshaller == null) {
      return Jaxb.unmarshal(SiteHaul.class).from(xml);
    }
    return defaultUnmarshaller.unmarshall(xml);
  }
}

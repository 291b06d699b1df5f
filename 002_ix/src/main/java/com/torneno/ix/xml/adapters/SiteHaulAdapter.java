/*
 * Turns site XML into a SiteHaul by running a fixed chain of migrations, and turns a SiteHaul back
 * into XML with JAXB. In unmarshal, the first migration builds the model from the XML and ignores
 * the model it is given. Each later migration fills in defaults on that model for tags the XML
 * lacks. The chain's order therefore matters: the page and branding migrations read
 * dataModel.getSite() and would fail on a null model if they ran first. Page-level migrations pair
 * each page element with the page at the same position in the model.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.ix.data.SiteHaul;
import com.torneno.ix.xml.IxMigration;
import com.torneno.sites.SitePage;
import com.torneno.sites.SiteTemplate;
import com.torneno.type.refs.DocumentRefImpl;
import com.torneno.type.refs.Ref;
import com.torneno.uicontainer.TaskReport;
import com.torneno.uicontainer.TaskReportRefImpl;
import com.torneno.util.Jaxb;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is an XML Adapter specialized to unmarshal SiteHaul objects.
 *
 */
public class SiteHaulAdapter extends XmlElementAdapter<SiteHaul> {

  private static final String SITE_PAGE_TAG = "page";

  private static final String SITE_PAGE_VISIBILITY_TAG = "visibilityExpr";
  private static final String SITE_PAGE_ICON_TAG = "iconId";
  private static final String SITE_PAGE_NAME_EXPR_TAG = "nameExpr";
  private static final String SITE_PAGE_STATIC_NAME_TAG = "staticName";

  private static final String DEFAULT_VISIBILITY_EXPRESSION = "fn!true()";
  private static final String DEFAULT_ACTION_SITE_ICON = "f0e7";
  private static final String DEFAULT_REPORT_SITE_ICON = "f046";

  private static final String LEGACY_UI_OBJECT_UUID_TAG = "appianObjectUuid";

  /**
   * Run in this order by unmarshal, so LegacyUIObjectMigration must stay first because it is the
   * only one that creates the SiteHaul.
   */
  private final List<IxMigration<SiteHaul>> siteMigrations =
      ImmutableList.<IxMigration<SiteHaul>> of(
          new LegacyUIObjectMigration()
          , new VisibilityMigration()
          , new IconMigration()
          , new PageTitleMigration()
          , new BrandingMigration());

  public Element marshal(SiteHaul siteHaul) throws Exception {
    // A fresh empty document gives JAXB a node to write into, and its root element becomes the
    // result.
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Jaxb.marshal(siteHaul).toNode(doc);
    return doc.getDocumentElement();
  }

  public SiteHaul unmarshal(Element xml) throws Exception {
    // The null start is never read by the first migration. For a null element no migration runs
    // and null is returned.
    SiteHaul dataModel = null;
    if (xml != null) {
      for (IxMigration<SiteHaul> migration : siteMigrations) {
        // Each migration's return value is passed to the next, so a migration may replace the
        // model or change it in place.
        dataModel = migration.migrate(dataModel, xml);
      }
    }
    return dataModel;
  }

  /**
   * This is the default way of unmarshalling a SiteHaul from an XML Element.
   */
  private SiteHaul unmarshalDefault(Node xml) throws Exception {
    // An unmarshaller set on the adapter takes precedence, and plain JAXB binding of SiteHaul is
    // the fallback.
    Unmarshaller<SiteHaul> defaultUnmarshaller = getDefaultUnmarshaller();
    if (defaultUnmarshaller == null) {
      return Jaxb.unmarshal(SiteHaul.class).from(xml);
    } else {
      return defaultUnmarshaller.unmarshall(xml);
    }
  }

  private abstract class SitePagesIxMigration implements IxMigration<SiteHaul> {
    @Override
    public SiteHaul migrate(SiteHaul dataModel, Element xml) throws Exception {
      // getElementsByTagName searches all descendants in document order, so the i-th page element
      // is taken to match the i-th entry of getPages(). This relies on the XML and the model
      // listing pages in the same count and order.
      NodeList sitePages = xml.getElementsByTagName(SITE_PAGE_TAG);
      for (int sitePageIndex = 0; sitePageIndex < sitePages.getLength(); sitePageIndex++) {
        Element sitePageElement = (Element) sitePages.item(sitePageIndex);
        migratePage(dataModel.getSite(), dataModel.getSite().getPages().get(sitePageIndex), sitePageElement);
      }
      return dataModel;
    }

    protected abstract void migratePage(SiteTemplate siteTemplate, SitePage sitePage, Element sitePageElement);
  }

  /**
   * In older site XML packages the UIObject was represented as an extra tag. This migration will parse that
   * out and set the data appropriately.
   *
   */
  private final class LegacyUIObjectMigration implements IxMigration<SiteHaul> {
    @Override
    public SiteHaul migrate(SiteHaul dataModel, Element xml) throws Exception {
      NodeList legacyTags = xml.getElementsByTagName(LEGACY_UI_OBJECT_UUID_TAG);
      SiteHaul siteHaul;
      if (legacyTags.getLength() > 0) {
        String uiObjectUuid;
        Node legacyTag = legacyTags.item(0);
        // An empty legacy tag has no child node, which yields a null UUID instead of an exception.
        Node legacyTagContents = legacyTag.getFirstChild();
        if (legacyTagContents == null) {
          uiObjectUuid = null;
        } else {
          uiObjectUuid = legacyTagContents.getNodeValue();
        }
        // The tag is removed from the caller's DOM before default unmarshalling, so the
        // unmarshaller never sees it and later migrations get the XML without it.
        legacyTag.getParentNode().removeChild(legacyTag);
        siteHaul = unmarshalDefault(xml);
        // Only the first page receives the legacy UI object, so the site must have at least one
        // page when the tag is present.
        SitePage sitePage = siteHaul.getSite().getPages().get(0);
        sitePage.setUiObject((Ref)new TaskReportRefImpl(uiObjectUuid));
      } else {
        siteHaul = unmarshalDefault(xml);
      }
      return siteHaul;
    }
  }

  /**
   * Pages without a visibility expression get the expression true.
   *
   */
  private final class VisibilityMigration extends SitePagesIxMigration {
    @Override
    protected void migratePage(SiteTemplate siteTemplate, SitePage sitePage, Element sitePageElement) {
      NodeList visibilityTags = sitePageElement.getElementsByTagName(SITE_PAGE_VISIBILITY_TAG);
      // Only a missing tag triggers the default; a page with the tag present, even if empty, keeps
      // whatever was unmarshalled.
      if (visibilityTags.getLength() == 0) {
        sitePage.setVisibilityExpr(DEFAULT_VISIBILITY_EXPRESSION);
      }
    }
  }

  /**
   * Pages without an icon reference get the default action or Report icon
   * for representing the target of the page.
   *
   */
  private final class IconMigration extends SitePagesIxMigration {
    @Override
    protected void migratePage(SiteTemplate siteTemplate, SitePage sitePage, Element sitePageElement) {
      NodeList iconTags = sitePageElement.getElementsByTagName(SITE_PAGE_ICON_TAG);
      if (iconTags.getLength() == 0) {
        // A page whose object type is the report QName gets the report icon. Any other type,
        // including a null type, gets the action icon.
        if (TaskReport.QNAME.equals(sitePage.getObjectTypeQname())) {
          sitePage.setIconId(DEFAULT_REPORT_SITE_ICON);
        } else {
          sitePage.setIconId(DEFAULT_ACTION_SITE_ICON);
        }
      }
    }
  }

  private final class PageTitleMigration extends SitePagesIxMigration {

    /**
     * Pages without a title expression or static name get the site's name as their static name.
     */
    @Override
    protected void migratePage(SiteTemplate siteTemplate, SitePage sitePage, Element sitePageElement) {
      NodeList nameExprTags = sitePageElement.getElementsByTagName(SITE_PAGE_NAME_EXPR_TAG);
      NodeList staticNameTags = sitePageElement.getElementsByTagName(SITE_PAGE_STATIC_NAME_TAG);

      // Either tag on its own suppresses the default, so a page with only a static name keeps it.
      if (nameExprTags.getLength() == 0 && staticNameTags.getLength() == 0) {
        sitePage.setStaticName(siteTemplate.getName());
      }
    }
  }

  /**
  * Sites without a favicon or logo reference get the default system favicon and logo documents.
  */
  private final class BrandingMigration implements IxMigration<SiteHaul> {
    @Override
    public SiteHaul migrate(SiteHaul dataModel, Element xml) throws Exception {
      // Unlike the page migrations, these lookups cover the whole site XML, so a matching tag
      // anywhere in it counts as present.
      NodeList faviconRefTags = xml.getElementsByTagName("faviconRef");
      NodeList faviconHrefTags = xml.getElementsByTagName("faviconHref");
      NodeList logoRefTags = xml.getElementsByTagName("logoRef");
      NodeList logoHrefTags = xml.getElementsByTagName("logoHref");

      SiteTemplate site = dataModel.getSite();
      // Either the Ref or the Href form counts as a configured favicon. The logo below follows the
      // same rule.
      if (faviconRefTags.getLength() == 0 && faviconHrefTags.getLength() == 0) {
        site.setFaviconRef((Ref)new DocumentRefImpl("SYSTEM_CONTENT_SITES_DEFAULT_FAVICON"));
      }
      if (logoRefTags.getLength() == 0 && logoHrefTags.getLength() == 0) {
        site.setLogoRef((Ref)new DocumentRefImpl("SYSTEM_CONTENT_SITES_DEFAULT_LOGO"));
      }
      return dataModel;
    }
  }
}

/*
 * Wraps a single content object for XML export and import: a knowledge center, folder, document,
 * report, rules folder, constant, rule, decision table or query rule, along with its role map,
 * resource file name and test data. On export, populate loads the content and role map from the
 * driver's cache or the extended content service, cleans the role map and stores the test cases.
 * It then picks a helper suited to the content's kind, which later writes resources. The binding,
 * reference and find phases rebuild the helper from ixObject, call the superclass and then process
 * test-data references. The import phases delegate to whichever helper was last set and save test
 * data afterwards.
 */
package com.torneno.ix.data;

import com.torneno.common.query.FilterOperator;
import com.torneno.common.xml.XmlJdomUtils;
import com.torneno.content.ContentData;
import com.torneno.content.ExtendedContentService;
import com.torneno.content.util.ContentUtils;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.CDataContentHandler;
import com.torneno.ix.xml.adapters.ContentRoleMapAdapter;
import com.torneno.ix.xml.adapters.TypedValueAdapter;
import com.torneno.object.test.TestData;
import com.torneno.rules.dt.DecisionTableImpl;
import com.torneno.rules.query.Query;
import com.torneno.rules.util.SystemRulesHelper;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Community;
import com.torneno.suiteapi.knowledge.CommunityKnowledgeCenter;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;
import com.torneno.suiteapi.knowledge.PersonalKnowledgeCenter;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.TypedValues;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jdom.Element;
import org.xml.sax.ContentHandler;

/**
 * propOrder fixes the order of the child elements, and XmlSeeAlso registers extra classes with the
 * JAXB context so that values of those types inside the haul can be bound.
 */
@XmlRootElement
@XmlType(propOrder={"ixObject", "resourceName", "roleMap", "testData"})
@XmlSeeAlso({FreeformRule.class, FilterOperator.class, TypedValue.class})
public class ContentHaul extends Haul<Long, String> implements SupportsTestData{

  // XML element name under which getResourceName is written.
  public static final String DOCUMENT_RESOURCE_FILE_NAME = "file";

  // Factory tied to this haul; it hands out a helper chosen by the kind of content it is given.
  final ContentHaulHelperFactory helperFactory = new ContentHaulHelperFactory(this);

  // Holds one of the classes listed on getIxObject; JAXB needs that exact class to choose an
  // element name.
  private Object ixObject;
  // Never written to XML, because its setter is XmlTransient; it is only read by getName.
  private String ixObjectName;

  private String resourceName;
  private ContentRoleMap roleMap;

  // All test cases are held as one wrapped list value; accessTestCases unwraps it and putTestCases
  // rewraps it.
  private TypedValue testData;

  // Reassigned by populate, bindIds, extractReferences and findIds; writeResources, the validate
  // methods, create, update and updateIncomplete use whatever helper was last set, so one of those
  // calls must come first.
  ContentHaulHelperFactory.ContentHaulHelper helper;

  // Type of this haul, used to label diagnostics in the test-data binding steps.
  private Type myType = Type.get(this);

  @Override
  @XmlTransient
  public LocaleString getName()
  {
      return ixObjectName == null ? null : new LocaleString(ixObjectName);
  }

  // The element name follows the object's runtime class, so a KnowledgeFolder is written as folder
  // and a Report as report rather than document.
  @XmlElements( {
      @XmlElement(name = "community", type = Community.class),
      @XmlElement(name = "communityKnowledgeCenter", type = CommunityKnowledgeCenter.class),
      @XmlElement(name = "personalKnowledgeCenter", type = PersonalKnowledgeCenter.class),
      @XmlElement(name = "folder", type = KnowledgeFolder.class),
      @XmlElement(name = "document", type = Document.class),
      @XmlElement(name = "report", type = Report.class),
      @XmlElement(name = "rulesFolder", type = RulesFolder.class),
      @XmlElement(name = "constant", type = Constant.class),
      @XmlElement(name = "rule", type = FreeformRule.class),
      @XmlElement(name = "decisionTable", type = DecisionTableImpl.class),
      @XmlElement(name = "queryRule", type = Query.class),
  })
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public Object getIxObject()
  {
    return ixObject;
  }

  public void setIxObject(Object ixObject)
  {
    this.ixObject = ixObject;
  }

  @XmlTransient
  public void setIxObjectName(String ixObjectName)
  {
    this.ixObjectName = ixObjectName;
  }

  // Test data is written as an arbitrary element, converted through TypedValueAdapter.
  @XmlAnyElement
  @XmlJavaTypeAdapter(TypedValueAdapter.class)
  public TypedValue getTestData()
  {
      return testData;
  }

  public void setTestData(TypedValue wrappedTestData) {
      testData = wrappedTestData;
  }

  @Override
  public List<TypedValue> accessTestCases() {
      // Unwraps the single stored list value into an array of variant values, using the inherited
      // TYPE_SERVICE.
      TypedValue[] unwrappedTestData = TypedValues.asListOfVariantValue(TYPE_SERVICE, testData);
      return Arrays.asList(unwrappedTestData);
  }

  @Override
  public void putTestCases(List<TypedValue> testData) {
      // Wraps the list back into one TypedValue; populate may pass null here when no test data was
      // cached.
      this.testData = TypedValues.asTypedValueList(testData, TYPE_SERVICE, false);
  }

  @XmlElement(name = DOCUMENT_RESOURCE_FILE_NAME)
  public String getResourceName()
  {
    return resourceName;
  }

  public void setResourceName(final String resourceName)
  {
    this.resourceName = resourceName;
  }

  @XmlElement
  @XmlJavaTypeAdapter(value = ContentRoleMapAdapter.class)
  @HasForeignKeys(breadcrumb = BreadcrumbText.roleMap)
  public ContentRoleMap getRoleMap()
  {
    return roleMap;
  }

  public void setRoleMap(final ContentRoleMap roleMap)
  {
    this.roleMap = roleMap;
  }

  @Override
  protected final void populate(final ServiceManager manager, final ServiceContext sc, final Long id, final String uuid, final ExportDriver driver)
      throws AppianException
  {
    Content content = null;
    ContentRoleMap roleMap = null;

    //Try to get from cache first
    ContentData cachedContent = (ContentData)driver.getHaulDataCache().getObject(Type.CONTENT, uuid);
    if (cachedContent == null)
    {
      //Otherwise fetch based on id
      ExtendedContentService cs = ((ExtendedContentService)ServiceLocator.getService(sc, "extended-content-service"));
      ArrayList<Content> contentList = new ArrayList<>();
      // Only the current version is requested, as a one-element list, so the first built entry is
      // the one for this id.
      contentList.add(cs.getVersion(id, ContentConstants.VERSION_CURRENT));
      cachedContent = (ContentData)cs.buildContentData(contentList).get(0);
    }

    // Catches the case where building the content data yielded no object for the id.
    if(cachedContent == null) {
      throw new InvalidContentException("Could not find content for id=" + id);
    }

    content = cachedContent.getContent();
    roleMap = cachedContent.getRoleMap();
    Optional<TestData> cachedTestData = cachedContent.getTestData();

    // When no role map came with the cached data, it is read using the original content id, not
    // the version id.
    if(roleMap == null) {
      Long originalVersionId = content.getOriginalContentId();
      ContentService cs = ServiceLocator.getContentService(sc);
      roleMap = cs.getRoleMap(originalVersionId, false);
    }

    // content of type 83 is never exported as public
    if (content.getType().intValue() == 83) {
      roleMap.setPublic(false);
    }

    this.ixObject = content;
    // The field receives the role map after export cleanup; the local variable holds it before
    // cleanup.
    this.roleMap = SystemRulesHelper.cleanupForExport(content, roleMap);

    // When no test data is present, null is passed on to putTestCases.
    List<TypedValue> cachedTestDataTvs = cachedTestData.isPresent() ? cachedTestData.get().getTestCaseValues() : null;
    putTestCases(cachedTestDataTvs);

    // The helper is chosen from the loaded content and fills its own state from the id, which
    // writeResources relies on later.
    helper = helperFactory.getHelper(content);
    helper.populate(id, sc);
  }

  @Override
  protected void bindIds(final ServiceContext sc, final Long id, final String uuid, final ExportBindingMap bindings, final Diagnostics diagnostics) throws AppianException
  {
    // The helper is rebuilt from ixObject so that this phase works even when populate did not run
    // on this instance.
    helper = helperFactory.getHelper(ixObject);
    super.bindIds(sc, id, uuid, bindings, diagnostics);
    ReferenceContext.Builder contextBuilder = helper.getContextBuilder(uuid, id);
    // Test-data references are bound in a context the helper builds for this uuid and id, and any
    // problems are reported under this haul's type.
    SupportsTestDataHelper.bindIdsForTestData(this, sc, contextBuilder, bindings, getDiagnosticsListForBinder(diagnostics, myType, id, uuid));
  }

  @Override
  protected void extractReferences(final ServiceContext sc, final Long id, final String uuid, final List<ObjectReference> references, final Diagnostics diagnostics) throws AppianException
  {
    helper = helperFactory.getHelper(ixObject);
    super.extractReferences(sc, id, uuid, references, diagnostics);
    ReferenceContext.Builder contextBuilder = helper.getContextBuilder(uuid, id);
    SupportsTestDataHelper.extractReferencesForTestData(this, sc, contextBuilder, references, getDiagnosticsListForBinder(diagnostics, myType, id, uuid));
  }

  @Override
  public void writeResources(final ServiceManager manager, final ServiceContext sc, final Long id, final String uuid, final ExportDriver driver)
      throws AppianException
  {
    // Depends on the helper set during populate, which has already read the data for this id.
    helper.writeResources(id, driver, sc);
  }

  @Override
  protected void findIds(final ServiceContext sc, final String uuid, final Long id, final ImportBindingMap bindings, final Diagnostics diagnostics) throws AppianException
  {
    helper = helperFactory.getHelper(ixObject);
    super.findIds(sc, uuid, id, bindings, diagnostics);
    // Test-data ids are resolved only when the bindings are an ImportDriver with test-data import
    // enabled; any other ImportBindingMap skips this step.
    if(bindings instanceof ImportDriver && ((ImportDriver)bindings).isImportTestDataEnabled()) {
      ReferenceContext.Builder contextBuilder = helper.getContextBuilder(uuid, id);
      SupportsTestDataHelper.findIdsForTestData(this, sc, contextBuilder, bindings, getDiagnosticsListForBinder(diagnostics, myType, id, uuid));
    }
  }

  @Override
  protected void validateForCreate(final ServiceManager manager, final ServiceContext sc, final String uuid, final Diagnostics diagnostics) throws AppianException
  {
    helper.validateForCreate(uuid);
  }

  @Override
  protected Long create(final ServiceManager manager, final ServiceContext sc, final String uuid, final ImportDriver driver) throws AppianException
  {
    // The object is created first, so saveTestData only runs once the content exists.
    Long id = helper.create(uuid, driver, sc);
    if(driver.isImportTestDataEnabled()) {
      saveTestData(uuid, sc);
    }
    return id;
  }

  @Override
  protected void validateForUpdate(final ServiceManager manager, final ServiceContext sc, final String uuid, final Long id, final Diagnostics diagnostics) throws AppianException
  {
    helper.validateForUpdate(id, uuid, sc);
  }

  @Override
  protected Long update(final ServiceManager manager, final ServiceContext sc, final String uuid, Long id, final ImportDriver driver) throws AppianException
  {
    // The helper may return a different id, and that id is what update returns.
    id = helper.update(id, uuid, driver, sc);
    if(driver.isImportTestDataEnabled()) {
      saveTestData(uuid, sc);
    }
    return id;
  }

  /**
   * Overriding so we can save test data for the incomplete haul
   */
  @Override
  protected void updateIncomplete(final ServiceManager manager, final ServiceContext sc, final String uuid, final Long id, final ImportDriver driver) throws AppianException
  {
    // Unlike create and update, this saves test data without checking the driver's test-data flag.
    helper.updateIncomplete(id, uuid, driver, sc);
    saveTestData(uuid, sc);
  }

  @Override
  public String toString()
  {
    // Test data is left out of the string form.
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("content", ixObject).append("resourceName", resourceName).append("roleMap", roleMap)
        .toString();
  }

  // A document extended with process report data; reportData is written after the elements
  // inherited from Document.
  @XmlType(propOrder = "reportData")
  public static class Report extends Document {

    private ProcessReport reportData;

    public Report() {
    }

    /**
     * Copies id, uuid, name, description, parent, forum and visibility from the given document;
     * all other properties keep their defaults.
     */
    public Report(final Document doc) {
      this.setId(doc.getId());
      this.setUuid(doc.getUuid());
      this.setName(doc.getName());
      this.setDescription(doc.getDescription());
      this.setParent(doc.getParent());
      this.setForum(doc.getForum());
      this.setVisibility(doc.getVisibility());
    }

    public Report(final Document doc, final ProcessReport pr) {
      this(doc);
      this.reportData = pr;
    }

    @HasForeignKeys(breadcrumb = BreadcrumbText.reportData)
    public ProcessReport getReportData() {
      return this.reportData;
    }

    public void setReportData(final ProcessReport report) {
      this.reportData = report;
    }

    /**
     * Returns true for any Report instance. Otherwise it returns true only for a document with
     * extension arf whose current content parses as XML with root element appian-report-file; a
     * pdf, for example, returns false without being read.
     */
    public static boolean isReport(final Document document) throws AppianException {

      // the document could be a plain arf document or a Report object, check for both
      if (document instanceof Report) {
        return true;
      }

      String docExtension = document.getExtension();
      Long id = document.getId();
      if (!"arf".equals(docExtension)) {
        return false;
      }

      // need to read the document to see if it is an ArF-XML structure
      String arfXml;
      try {
        // Reads the current version as UTF-8 through an administrator context; a failed read is
        // wrapped in AppianException rather than treated as not being a report.
        ContentService cs = ServiceLocator.getContentService(ServiceLocator.getAdministratorServiceContext());
        arfXml = ContentUtils.readDocumentContentAsString(id, ContentConstants.VERSION_CURRENT, "UTF-8", cs);
      } catch (IOException e) {
        throw new AppianException(e);
      }

      org.jdom.Document arfXmlDoc;
      // Any parse failure, or a null document, yields false rather than an exception.
      try {
        arfXmlDoc = XmlJdomUtils.buildDocument(arfXml);
        // Did not build document
        if(arfXmlDoc == null) {
          return false;
        }
      } catch (Exception e) {
        // Probably wasn't XML
        return false;
      }
      Element rootElement = arfXmlDoc.getRootElement();
      // The root element name must match exactly, with no namespace or case handling.
      if (rootElement != null && "appian-report-file".equals(rootElement.getName())) {
        return true;
      }
      return false;
    }
  }

  /* Custom ContentHandler implementation */

  @Override
  public ContentHandler createCustomContentHandler(final OutputStream os) throws UnsupportedEncodingException {
    // A CDATA handler is used only when system-rule editing is enabled and the object is a
    // FreeformRule that is also a system rule; in every other case null is returned.
    if (SystemRulesHelper.isSystemRulesEditingEnabled() && ixObject instanceof FreeformRule && SystemRulesHelper.isSystemRule((Content) ixObject)) {
      return new CDataContentHandler(os);
    }
    return null;
  }

  @Override
  public void destroyCustomContentHandler(final ContentHandler ch) throws IOException {
    // Only handlers this class created are closed here, and each is flushed before it is closed so
    // that buffered output is written.
    if (ch instanceof CDataContentHandler) {
      final CDataContentHandler cch = (CDataContentHandler) ch;
      cch.flush();
      cch.close();
    }
  }

  // Does nothing when there is no test data or when the object is not Content; otherwise it saves
  // the unwrapped test cases against that content.
  private void saveTestData(String uuid, ServiceContext sc) throws AppianException {
    if(testData == null) {
      return;
    }

    if(!(ixObject instanceof Content)) {
      return;
    }
    Content content = (Content) ixObject;
    ExtendedContentService cs = ((ExtendedContentService) ServiceLocator.getService(sc, "extended-content-service"));
    cs.saveTestData(content, accessTestCases());
  }
}

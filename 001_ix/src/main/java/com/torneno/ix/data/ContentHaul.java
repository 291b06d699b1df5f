/*
 * Wraps one content object for export and import and delegates the type-specific work to a helper
 * chosen by ContentHaulHelperFactory. On export, populate reads the current version of the content
 * and picks the helper from it; writeResources reuses that helper, so populate must come first. On
 * import, findIds picks the helper from the unmarshalled ixObject. The validation, create, update
 * and updateIncomplete steps all call that helper, so findIds must precede them. The nested Report
 * type is a Document that also carries process report data.
 */
package com.torneno.ix.data;

import com.torneno.common.xml.XmlJdomUtils;
import com.torneno.content.util.ContentUtils;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.data.helper.ContentHaulHelperFactory;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.ContentRoleMapAdapter;
import com.torneno.rules.dt.DecisionTableImpl;
import com.torneno.rules.query.Query;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Community;
import com.torneno.suiteapi.knowledge.CommunityKnowledgeCenter;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;
import com.torneno.suiteapi.knowledge.PersonalKnowledgeCenter;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;

import java.io.IOException;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jdom.Element;

@XmlRootElement
@XmlType(propOrder = {
    "ixObject",
    "resourceName",
    "roleMap"
})
public class ContentHaul extends Haul<Long, String>
{

	// Also used as the XML element name under which the resource name is written.
	public static final String DOCUMENT_RESOURCE_FILE_NAME = "file";
	
    final ContentHaulHelperFactory helperFactory = new ContentHaulHelperFactory(this); 
	// Per-haul state: this is null until populate or findIds assigns it, and every delegating
	// method below dereferences it.
	ContentHaulHelperFactory.ContentHaulHelper helper;
	
	// Declared as Object because the XML element name decides which of several content classes it
	// holds.
	private Object ixObject;
	// It has no XML getter, so it is not marshalled; getName returns null unless setIxObjectName
	// has been called on this instance.
	private String ixObjectName;
    private String resourceName;
    private ContentRoleMap roleMap;

    @Override
    public LocaleString getName()
    {
        return ixObjectName == null ? null : new LocaleString(ixObjectName);
    }

    @XmlElements({
        // Each element name maps to one concrete class. When marshalling, JAXB chooses the element
        // from the object's runtime class, and when unmarshalling it chooses the class from the
        // element name. A new content kind therefore needs an entry here.
        @XmlElement(name="community", type=Community.class),
        @XmlElement(name="communityKnowledgeCenter", type=CommunityKnowledgeCenter.class),
        @XmlElement(name="personalKnowledgeCenter", type=PersonalKnowledgeCenter.class),
        @XmlElement(name="folder", type=KnowledgeFolder.class),
        @XmlElement(name="document", type=Document.class),
        @XmlElement(name="report", type=Report.class),
        @XmlElement(name="rulesFolder", type=RulesFolder.class),
        @XmlElement(name="constant", type=Constant.class),
        @XmlElement(name="rule", type=FreeformRule.class),
        @XmlElement(name="decisionTable", type=DecisionTableImpl.class),
        @XmlElement(name="queryRule", type=Query.class)
    })
    @HasForeignKeys
    public Object getIxObject()
    {
        return ixObject;
    }

    public void setIxObject(Object ixObject)
    {
        this.ixObject = ixObject;
    }

    public void setIxObjectName(String ixObjectName)
    {
        this.ixObjectName = ixObjectName;
    }

    @XmlElement(name=DOCUMENT_RESOURCE_FILE_NAME)
    public String getResourceName()
    {
        return resourceName;
    }

    public void setResourceName(String resourceName)
    {
        this.resourceName = resourceName;
    }

    // The role map is converted through ContentRoleMapAdapter for its XML form.
    @XmlElement
    @XmlJavaTypeAdapter(ContentRoleMapAdapter.class)
    @HasForeignKeys
    public ContentRoleMap getRoleMap()
    {
        return roleMap;
    }

    public void setRoleMap(ContentRoleMap roleMap)
    {
        this.roleMap = roleMap;
    }

	@Override
	protected void populate(ServiceManager manager, ServiceContext sc, Long id,
			String uuid, ExportDriver driver) throws AppianException 
	{
        ContentService cs = ServiceLocator.getContentService(sc);
        // The current version is loaded so that the helper is chosen from the content actually
        // stored under this id.
        Content content = cs.getVersion(id, ContentConstants.VERSION_CURRENT);
        helper = helperFactory.getHelper(content);
        helper.populate(id, sc);
	}
	
	@Override
	protected void bindIds(
			ServiceContext sc, 
			Long id, 
			String uuid,
			ExportBindingMap bindings, 
			Diagnostics diagnostics) throws AppianException 
	{
		// Adds no bindings beyond the base class; content-specific binding is not done here.
		super.bindIds(sc, id, uuid, bindings, diagnostics);
	}
	
	@Override
	public void writeResources(
			ServiceManager manager,
			ServiceContext sc, 
			Long id, 
			String uuid,
            ExportDriver driver) throws AppianException 
	{
		// Relies on the helper that populate set during the same export.
		helper.writeResources(id, driver, sc);
	}

	@Override
	protected void findIds(ServiceContext sc, String uuid, Long id,	ImportBindingMap bindings, Diagnostics diagnostics) throws AppianException 
	{
		// The helper is chosen from the unmarshalled object before the base lookup runs, so it is
		// in place for the validate, create and update calls that follow on this haul.
		helper = helperFactory.getHelper(ixObject);
        super.findIds(sc, uuid, id, bindings, diagnostics);
	}

    @Override
    protected void validateForCreate(ServiceManager manager, ServiceContext sc, String uuid,
            Diagnostics diagnostics) throws AppianException
    {
    	// Only the uuid is passed on; the manager, context and diagnostics are not used for this
    	// check.
    	helper.validateForCreate(uuid);
    }

	@Override
	protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException
	{
		return helper.create(uuid, driver, sc);
	}

    @Override
    protected void validateForUpdate(ServiceManager manager, ServiceContext sc, String uuid,
            Long id, Diagnostics diagnostics) throws AppianException
    {
        // Unlike create validation, the helper also receives the existing id and the service
        // context.
        helper.validateForUpdate(id, uuid, sc);
    }

	@Override
	protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException
	{
		return helper.update(id, uuid, driver, sc);
	}

    @Override
    protected void updateIncomplete(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
    	// Also delegated to the helper, with the same id, uuid, driver and context as update.
    	helper.updateIncomplete(id, uuid, driver, sc);
    }

    @Override
    public String toString() {
        // The content object appears under the label "content" rather than its field name.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).
            append("content", ixObject).
            append("resourceName", resourceName).
            append("roleMap", roleMap).
            toString();
    }

    // A Document that also carries ProcessReport data, so that a report marshals as its own
    // "report" element instead of as a plain document.
    public static class Report extends Document
    {
        private ProcessReport reportData;

        public Report()
        {
        }

        /**
         * Copies only the id, uuid, name, description, parent, forum and visibility; any other
         * Document property keeps its default on the new Report.
         */
        public Report(Document doc)
        {
            setId(doc.getId());
            setUuid(doc.getUuid());
            setName(doc.getName());
            setDescription(doc.getDescription());
            setParent(doc.getParent());
            setForum(doc.getForum());
            setVisibility(doc.getVisibility());
        }

        public Report(Document doc, ProcessReport pr) {
            this(doc);
            this.reportData = pr;
        }

        @HasForeignKeys
        public ProcessReport getReportData()
        {
            return reportData;
        }

        public void setReportData(ProcessReport report)
        {
            this.reportData = report;
        }

        /**
         * The checks run in order. An existing Report returns true at once, and any extension
         * other than exactly "arf" returns false without reading the file. Otherwise the current
         * version is read as UTF-8 and parsed, and the result is true only when the root element
         * has the expected name. An uppercase "ARF" extension returns false because the comparison
         * is case-sensitive.
         */
        public static boolean isReport(Document document) throws AppianException {
            if (document instanceof Report) {
                return true;
            }

            String docExtension = document.getExtension();
            Long id = document.getId();

            if (!"arf".equals(docExtension)) {
                return false;
            }
            String arfXml = null;
            try {
                // The administrator service context is used for the read, whatever context the
                // caller has.
                ContentService cs = ServiceLocator.getContentService(ServiceLocator.getAdministratorServiceContext());
                arfXml = ContentUtils.readDocumentContentAsString(id, ContentConstants.VERSION_CURRENT, "UTF-8", cs);
            } catch (IOException e) {
                // A read failure is wrapped and thrown, whereas a parse failure below only yields
                // false.
                throw new AppianException(e);
            }

            org.jdom.Document arfXmlDoc = null;
            try {
                arfXmlDoc = XmlJdomUtils.buildDocument(arfXml);
                if (arfXmlDoc == null) {
                    return false;
                }
            } catch (Exception e) {
                // Content that cannot be parsed is treated as "not a report" rather than as an
                // error.
                return false;
            }

            Element rootElement = arfXmlDoc.getRootElement();
            if (rootElement != null && "appian-report-file".equals(rootElement.getName())) {
                return true;
            }
            else {
                return false;
            }
        }

    }
}

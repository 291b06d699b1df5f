/*
 * Builds a helper for each object that is imported or exported, and every helper shares one
 * ContentHaul. The factory picks a helper subclass by the object's runtime type and then calls
 * init, so the haul records the object's name and exportable form. The ExportDriver is used
 * through writeResources. create and update each run an internal step and then a post step, which
 * sets the parent folder, the written fields and the role maps. Document helpers stream file bytes
 * between the drivers and content storage, while query rules are saved through a repository
 * instead of the content service.
 */
package com.torneno.ix.data;

import com.torneno.ac.FileUploader;
import com.torneno.content.ExtendedContentService;
import com.torneno.content.util.ContentUtils;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.TypedId;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.process.analytics2.display.ReportCache;
import com.torneno.process.analytics2.service.AppianReportFileSerializer;
import com.torneno.rules.query.Query;
import com.torneno.rules.query.QueryRule;
import com.torneno.rules.query.QueryRuleRepository;
import com.torneno.rules.util.RuleValidation;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContext;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.DuplicateExpressionException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.Approval;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.RenameNotAllowedException;
import com.torneno.suiteapi.expression.ExpressionService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeCenter;
import com.torneno.suiteapi.knowledge.PersonalKnowledgeCenter;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.rules.Rule;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.model.DatatypeModelRepositoryProviderImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Keeps the haul that it hands to every helper it builds, so all helpers from one factory read and
 * write the same role map, resource name and ix object.
 */
class ContentHaulHelperFactory {

	/**
	 * Uuid prefix that RuleHelper.validateForUpdate checks in order to skip its rename test.
	 */
	public static final String SYSTEM_SYSRULES_PREFIX = "SYSTEM_SYSRULES";
	
	private final ContentHaul haul;
	
	public ContentHaulHelperFactory(ContentHaul haul) {
		this.haul = haul;
	}
	
	/**
	 * Dispatches on the runtime type. Any Content goes to the Content overload, a bare Query gets
	 * a QueryRuleHelper directly, and anything else, for example a String, raises
	 * IllegalArgumentException. Null is rejected with NullPointerException before any type check.
	 */
	public ContentHaulHelper getHelper(Object ixObject) throws AppianException {
		if(ixObject == null) {
			throw new NullPointerException("ixObject parameter cannot be null");
		}
		
		if(ixObject instanceof Content) {
			return getHelper((Content) ixObject);
		}
		
		if(ixObject instanceof Query) {
			ContentHaulHelper helper = new QueryRuleHelper((Query) ixObject, haul);
			helper.init();
			return helper;
		} else {
			throw new IllegalArgumentException("Unexpected content type: " + ixObject.getClass());
		}
	}
	
	public ContentHaulHelper getHelper(Content content) throws AppianException {
		
		if(content == null) {
			throw new NullPointerException("content parameter cannot be null");
		}
		
		ContentHaulHelper helper;
		
		// The order of the tests matters. QueryRule is tested before Rule, because RuleHelper
		// accepts a QueryRule as a Rule. PersonalKnowledgeCenter is tested before KnowledgeCenter,
		// so the personal helper is chosen whenever both would match.
		if(content instanceof QueryRule) {
			// A QueryRule is unwrapped to its Query, so its helper works on the same kind of
			// object as the Query overload.
			Query query = ((QueryRule)content).getQuery();
			helper = new QueryRuleHelper(query, haul);
		} else if(content instanceof Rule) {
			helper = new RuleHelper((Rule) content, haul);
		} else if(content instanceof Document) {
			Document document = (Document) content;
			// Documents that ContentHaul.Report recognises as reports get ReportHelper, which
			// stores serialized report data instead of an uploaded file.
			if(ContentHaul.Report.isReport(document)) {
				helper = new ReportHelper((Document) content, haul);
			} else {
				helper = new DocumentHelper((Document) content, haul);
			}
		}
		else if(content instanceof PersonalKnowledgeCenter) {
			helper = new PersonalKnowledgeCenterHelper((KnowledgeCenter) content, haul);
		} else if(content instanceof KnowledgeCenter) {
			helper = new KnowledgeCenterHelper((KnowledgeCenter) content, haul);
		} else {
			// Any other Content uses the base helper, which works only through the content service
			// and has no extra resources.
			helper = new ContentHaulHelper(haul, content);
		}
		// init runs after every branch, so the haul holds the chosen helper's object before the
		// caller gets the helper.
		helper.init();		
		return helper;
	}
	
	/**
	 * Base helper. create and update are final template methods, and subclasses change behaviour
	 * only through createInternal, postCreate, updateInternal, postUpdateInternal and
	 * getFieldsToUpdate.
	 */
	public static class ContentHaulHelper {
		
		final Content content;
		final ContentHaul haul;
		
		public ContentHaulHelper(ContentHaul haul, Content content) {
			this.content = content;
			this.haul = haul;
		}
		
		/**
		 * Object that the haul records as its ix object. Subclasses override it where the exported
		 * form differs from the Content; QueryRuleHelper returns the Query.
		 */
		public Object getIxObject() {
			return content;
		}
		
		/**
		 * Final, so every helper records its name and ix object the same way. It reads content's
		 * name, so content must be non-null by now.
		 */
		public final void init() {
			haul.setIxObjectName(content.getName());
			haul.setIxObject(getIxObject());
		}

		/**
		 * Base hook that readies content before export; the subclasses that override it call it
		 * first and then add their own steps.
		 */
		public void populate(Long id, ServiceContext sc) throws AppianException {
			//Treat a forum id of 0 as no forum
			if(Long.valueOf(0L).equals(content.getForum())) {
				content.setForum(null);
			}
		}
		
		public void writeResources(Long id, ExportDriver exportDriver, ServiceContext sc) throws AppianException {
			// no-op
		}
		
		public void validateForCreate(String uuid) throws AppianException {
			// no-op
		}
		
		/**
		 * Runs createInternal and then postCreate with the returned id, so the role-map step
		 * always works on the id the store assigned.
		 */
		public final Long create(String uuid, ImportDriver importDriver, ServiceContext sc) throws AppianException {
			Long id = createInternal(uuid, importDriver, sc);		
			postCreate(id, uuid, sc);
			return id;
		}
		
		/**
		 * Stamps the imported uuid onto the content before creating it, then copies the returned
		 * id back so later steps such as updateFields act on the stored record.
		 */
		protected Long createInternal(String uuid, ImportDriver importDriver, ServiceContext sc) throws AppianException {
			content.setUuid(uuid);
			ContentService cs = ServiceLocator.getContentService(sc);
			Long id = cs.create(content, ContentConstants.UNIQUE_NONE);
			content.setId(id);
			return id;
		}
		
		protected void postCreate(Long id, String uuid, ServiceContext sc) throws AppianException {
			ContentRoleMap roleMap = haul.getRoleMap();
			ContentService cs = ServiceLocator.getContentService(sc);
			// With an imported role map, that map replaces whatever was set on create. Without
			// one, the map the service assigned on create is kept, but the importing user is
			// removed from administrators before the map is written back.
			if(roleMap != null) {
				cs.setRoleMap(id, roleMap, Boolean.TRUE);
			} else {
				//retrieve what was set on create
				ContentRoleMap createdCRM = cs.getRoleMap(id, false);
                String currentUser = sc.getIdentity().getIdentity();
                createdCRM.removeAdministrators(new String[]{currentUser});
				//copy the created role map over the new import
				cs.setRoleMap(id, createdCRM, Boolean.TRUE);
			}
		}

		public void validateForUpdate(Long existingContentId, String uuid, ServiceContext sc) throws AppianException {
			// no-op
		}

		/**
		 * Full update. It runs updateInternal with isUpdateIncomplete false, then passes both the
		 * old id and the returned id, which subclasses may make a new version id, to
		 * postUpdateInternal with the full-update field set.
		 */
		public final Long update(Long id, String uuid, ImportDriver importDriver, ServiceContext sc) throws AppianException {
			Long newId = updateInternal(id, uuid, importDriver, false, sc);
			postUpdateInternal(id, newId, getFieldsToUpdate(false), sc);
			return newId;
		}

		/**
		 * Same as update except that the update is flagged incomplete, which lets subclasses widen
		 * the field set; RuleHelper, for example, adds the attributes column.
		 */
		public final Long updateIncomplete(Long id, String uuid, ImportDriver importDriver, ServiceContext sc) throws AppianException {
			Long newId = updateInternal(id, uuid, importDriver, true, sc);
			postUpdateInternal(id, newId, getFieldsToUpdate(true), sc);
			return newId;
		}
		
		/**
		 * The base version creates nothing. It only points content at the existing id and uuid and
		 * returns that same id, leaving postUpdateInternal to write the fields.
		 */
		protected Long updateInternal(Long id, String uuid, ImportDriver importDriver, boolean isUpdateIncomplete, ServiceContext sc) throws AppianException {
			content.setId(id);
			content.setUuid(uuid);
			return id;
		}
		
		protected void postUpdateInternalBase(Long oldId, Long newId, Set<Integer> fieldsToUpdate, ContentService cs) throws AppianException {
			// Lists the versions of the old id in ascending version order, for comparison with the
			// imported parent.
			Content[] allVersions = (Content[]) cs.getAllVersionsPaging(oldId, 0, -1, ContentConstants.COLUMN_VERSION_ID, Constants.SORT_ORDER_ASCENDING).getResults();
			// If any version's parent differs from the imported parent, the new id is moved once
			// and the loop stops. For example, with versions under folder 10 and an imported
			// parent of 20, the first version triggers a single move to 20.
			for (Content version: allVersions) {
				Long oldParent = version.getParent();
				Long newParent = content.getParent();
				if (!oldParent.equals(newParent)) {
					cs.move(newId, newParent);
					break;
				}
			}
			// A null or empty field set skips updateFields entirely; otherwise only the listed
			// columns are written from content.
			if (!CollectionUtils.isEmpty(fieldsToUpdate)) {
				cs.updateFields(content, fieldsToUpdate.toArray(new Integer[fieldsToUpdate.size()]), ContentConstants.UNIQUE_NONE);
			}
		}

		/**
		 * After the shared parent and field step, the imported role map is applied to all versions
		 * of the new id; an empty ContentRoleMap is used when none was imported.
		 */
		public void postUpdateInternal(Long oldId, Long newId, Set<Integer> fieldsToUpdate, ServiceContext sc) throws AppianException {
			ContentService cs = ServiceLocator.getContentService(sc);
			postUpdateInternalBase(oldId, newId, fieldsToUpdate, cs);
			ContentRoleMap roleMap = haul.getRoleMap();
			cs.setRoleMapForAllVersions(newId, roleMap == null ? new ContentRoleMap() : roleMap, Boolean.TRUE);
		}

		/**
		 * Returns a fresh mutable set on each call so subclasses can add columns. Name,
		 * description, visibility and forum are written in both full and incomplete updates.
		 */
		protected Set<Integer> getFieldsToUpdate(boolean isUpdateIncomplete) {
			Set<Integer> fieldsToUpdate = new HashSet<Integer>();
			fieldsToUpdate.add(ContentConstants.COLUMN_NAME);
			fieldsToUpdate.add(ContentConstants.COLUMN_DESCRIPTION);
			fieldsToUpdate.add(ContentConstants.COLUMN_VISIBILITY);
			fieldsToUpdate.add(ContentConstants.COLUMN_FORUM);
			return fieldsToUpdate;
		}
		
		/**
		 * Builds a reference context keyed by the haul's typed id for this id and uuid.
		 */
		ReferenceContext.Builder getContextBuilder(String uuid,Long id){
			TypedId<ContentHaul,Long,String> typedId = haul.getTypedId(id, uuid);
			return ReferenceContext.refCtxBuilder(typedId);
		}		
	}
	
	/**
	 * On create, a rule's name must not clash with an existing function name. On update, it must
	 * keep its name unless it is a system rule, and the update creates a new version.
	 */
	private static class RuleHelper extends ContentHaulHelper { 	
		public RuleHelper(Rule content, ContentHaul haul) {
			super(haul, content);
		}
		
		@Override
		public void validateForCreate(String uuid) throws AppianException {
			super.validateForCreate(uuid);
			//Sanity checking for function name
			String ruleName = content.getName();
			// Only the rule's name is tested here; the uuid argument is not used, and the error
			// reports the content's own uuid.
			if(RuleValidation.isExistingFunctionName(ruleName)){
				//If the new function value is a duplicate of a function, throw an error
				throw new DuplicateExpressionException(ErrorCode.RULE_IMPORT_DUPLICATE_EXPRESSION, new Object[]{ruleName,content.getUuid()});
			}
		}
		
		/**
		 * Same as the base create except for the uniqueness option passed to the content service.
		 */
		protected Long createInternal(String uuid, ImportDriver importDriver, ServiceContext sc) throws AppianException {
			content.setUuid(uuid);
			ContentService cs = ServiceLocator.getContentService(sc);
			//Rules use the uniqueness option meant for system rules
			Long id = cs.create(content, ContentConstants.UNIQUE_FOR_SYSTEM_RULES_LATEST_VERSION);
			content.setId(id);
			return id;			
		}

		/*
		 * System rules skip this validation; other existing rules must keep their name.
		 */
		@Override
		public void validateForUpdate(Long existingContentId, String uuid, ServiceContext sc) throws AppianException {
			//skip this test if a system rules
			if(uuid.startsWith(SYSTEM_SYSRULES_PREFIX)) {
				return;
			}
			// The base check does nothing, so the real test is the name comparison below.
			super.validateForUpdate(existingContentId, uuid, sc);
			ContentService cs = ServiceLocator.getContentService(sc);
			// Compares with the current version of the existing rule. A changed name, for example
			// an existing "calcTotal" against an imported "calcSum", raises
			// RenameNotAllowedException with the id passed as a string.
			Rule existingRule = (Rule)cs.getVersion(existingContentId, ContentConstants.VERSION_CURRENT);
			//check name to see if the same
			String existingRuleName = existingRule.getName();
			String newRuleName = content.getName();
			if(!(existingRuleName.equals(newRuleName))) {
				throw new RenameNotAllowedException(ErrorCode.RULE_IMPORT_RENAME_NOT_ALLOWED, 
                        new Object[] {existingContentId + "", content.getUuid(), existingRuleName, newRuleName});
			}
		}
		
		@Override
		protected Long updateInternal(Long id, String uuid, ImportDriver importDriver, boolean isUpdateIncomplete, ServiceContext sc) throws AppianException {
			// The base call sets the id and uuid, so the new version is created from content that
			// carries the existing identity. The imported role map, or an empty one, is attached
			// to that version, and the first approval id becomes the id that update returns.
			super.updateInternal(id, uuid, importDriver, isUpdateIncomplete, sc);
			ExtendedContentService ecs = (ExtendedContentService) ServiceLocator.getService(sc, "extended-content-service");
			ContentRoleMap roleMap = haul.getRoleMap();
			Approval approval = ecs.createVersionWithRoleMap(content, roleMap == null ? new ContentRoleMap() : roleMap, ContentConstants.UNIQUE_FOR_TYPE);
			return approval.getId()[0];
		}

		@Override
		public void postUpdateInternal(Long oldId, Long newId, Set<Integer> fieldsToUpdate, ServiceContext sc) throws AppianException {
			ContentService cs = ServiceLocator.getContentService(sc);
			postUpdateInternalBase(oldId, newId, fieldsToUpdate, cs);
		}

		@Override
		protected Set<Integer> getFieldsToUpdate(boolean isUpdateIncomplete) {
			Set<Integer> fieldsToUpdate = super.getFieldsToUpdate(isUpdateIncomplete);
			if (isUpdateIncomplete) {
				// also update the attributes on partially-successful updates
				fieldsToUpdate.add(ContentConstants.COLUMN_ATTRIBUTES);
			}
			return fieldsToUpdate;
		}
	}
	
	/**
	 * Shared create and update path for documents: set the extension, create the record or a new
	 * version, then write the file bytes and store the resulting size. Subclasses supply the bytes
	 * and the extension.
	 */
	private static abstract class DocumentBaseHelper extends ContentHaulHelper {
		
		public DocumentBaseHelper(Document content, ContentHaul haul) {
			super(haul, content);
		}
		
		protected Long createInternal(String uuid, ImportDriver importDriver, ServiceContext sc) throws AppianException {
			Document document = (Document) content;
			
			//Set the extension
			document.setExtension(getDocumentExtension());
			
			// The extension is set before super.createInternal so the created record carries it;
			// writeDocument then needs the new id to look up the internal file name.
			Long id = super.createInternal(uuid, importDriver, sc);
			
			//Force creation of the document
			//Set the content
			writeDocument(id, importDriver, ServiceLocator.getContentService(sc));
			
			return id;
		}
		
		protected Long updateInternal(Long id, String uuid, ImportDriver importDriver, boolean isUpdateIncomplete, ServiceContext sc) throws AppianException {
			super.updateInternal(id, uuid, importDriver, isUpdateIncomplete, sc);
			Document document = (Document) content;
			
			//Set the extension
			document.setExtension(getDocumentExtension());

			ExtendedContentService ecs = (ExtendedContentService) ServiceLocator.getService(sc, "extended-content-service");
			ContentRoleMap roleMap = haul.getRoleMap();
			// Each update makes a new version that carries the imported or empty role map, and the
			// file is written for that version's id, not the old one.
			Approval approval = ecs.createVersionWithRoleMap(content, roleMap == null ? new ContentRoleMap() : roleMap, ContentConstants.UNIQUE_NONE);
			Long newId = approval.getId()[0];
			
			writeDocument(newId, importDriver, ecs);		
			
			return newId;
		}
		
		/**
		 * Like RuleHelper, it leaves out the base role-map step, because the new version already
		 * received its role map in updateInternal.
		 */
		public void postUpdateInternal(Long oldId, Long newId, Set<Integer> fieldsToUpdate, ServiceContext sc) throws AppianException {		
			ContentService cs = ServiceLocator.getContentService(sc);
			postUpdateInternalBase(oldId, newId, fieldsToUpdate, cs);
		}

		/**
		 * Order matters: the internal file name must be on the document before writeDocumentFile
		 * runs, since subclasses open the output stream for the document and read its length from
		 * that path. The long length is narrowed to int for setSize.
		 */
		private final void writeDocument(Long id, ImportDriver importDriver, ContentService cs) throws AppianException {
			Document document = (Document) content;
			
			//Get the file storage 
			String internalFilename = cs.getInternalFilename(id);
			document.setInternalFilename(internalFilename);
			
			int length = (int) writeDocumentFile(importDriver);	
			document.setSize(length);
			
			//Should only be size at this point
			cs.updateFields(document, new Integer[] {ContentConstants.COLUMN_SIZE}, ContentConstants.UNIQUE_NONE);	
			
		}
		
		protected abstract long writeDocumentFile(ImportDriver driver) throws AppianException;
		protected abstract String getDocumentExtension();
	}	
	
	/**
	 * A plain document moves its bytes as one resource whose name, for example file.pdf, carries
	 * the extension used on import.
	 */
	private static class DocumentHelper extends DocumentBaseHelper { 	
		
		public DocumentHelper(Document content, ContentHaul haul) {
			super(content, haul);
		}
		
		public void populate(Long id, ServiceContext sc) throws AppianException {
			super.populate(id, sc);
			Document document = (Document) content;
			// Names the export resource file.<extension>. On import, getDocumentExtension reads
			// the extension back from the haul's resource name, so both sides rely on that form.
			haul.setResourceName("file." + document.getExtension());
		}
		
		/**
		 * Streams the stored file of the document's current content version to the export driver
		 * under the haul's resource name. Any failure, including a missing file, is wrapped in the
		 * checked exception the method declares.
		 */
		public void writeResources(Long id, ExportDriver exportDriver, ServiceContext sc) throws AppianException {
			Document document = (Document) content;
			Long currentContentId = document.getCurrentContentId();
			ContentService cs = ServiceLocator.getContentService(sc);
			String filePath = cs.getInternalFilename(currentContentId);	
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(filePath);
				String resourceName = haul.getResourceName();
				
				
				exportDriver.exportResource(Type.CONTENT, document.getUuid(), resourceName, fis);
				// The explicit close lets a close failure surface through the catch, while
				// closeQuietly in finally covers failures earlier in the block.
				fis.close();
			} catch (Exception e) {
				throw new AppianException(e);
			} finally {
				IOUtils.closeQuietly(fis);
			}
		}
		
		/**
		 * Copies the imported resource into the document's storage stream, then returns the length
		 * on disk of the internal file, which writeDocument has already set.
		 */
		protected long writeDocumentFile(ImportDriver importDriver) throws AppianException {
			OutputStream os = null;
			Document document = (Document) content;
			try {	
				os = FileUploader.getOutputStreamForDocument(document);
				String resourceName = haul.getResourceName();
				importDriver.importResource(Type.CONTENT, document.getUuid(), resourceName, os);
				os.close();
			} catch (Exception e) {
				throw new AppianException(e);
			} finally {
				IOUtils.closeQuietly(os);
			}
			
			File docFile = new File(document.getInternalFilename());
			
			return docFile.length();
		}
		
		/**
		 * The extension comes from the resource name, so file.pdf gives pdf.
		 */
		protected String getDocumentExtension() {	
			String resourceName = haul.getResourceName();
			return FilenameUtils.getExtension(resourceName);
		}	
	}
	
	/**
	 * A report is exported as a parsed report object and imported by serializing that object back
	 * into the document file, with the arf extension.
	 */
	private static class ReportHelper extends DocumentBaseHelper {
		
		public ReportHelper(Document content, ContentHaul haul) {
			super(content, haul);
		}
		
		public void populate(Long id, ServiceContext sc) throws AppianException {
			super.populate(id, sc);
			
			String arfXml = null;
			try{
				// Reads the bytes of the current version of the given id as UTF-8 text.
				arfXml = ContentUtils.readDocumentContentAsString(id, ContentConstants.VERSION_CURRENT, "UTF-8", sc);
			} catch(IOException e) {
				throw new AppianException(e);
			}
			ProcessReport pr = AppianReportFileSerializer.deserialize(arfXml);	
			
			// Replaces the ix object that init set with a Report that pairs the document and its
			// parsed data, so export carries the report rather than the bare document.
			haul.setIxObject(new ContentHaul.Report((Document) content, pr));
		}
		
		public void postUpdateInternal(Long oldId, Long newId, Set<Integer> fieldsToUpdate, ServiceContext sc) throws AppianException {
			super.postUpdateInternal(oldId, newId, fieldsToUpdate, sc);
			
			// Only a web context has a session that holds a ReportCache. The cache entry is keyed
			// by the id of the original version, so that version is looked up from the new id
			// before the entry is cleared.
			if (sc instanceof WebServiceContext) {
				WebServiceContext wsc = (WebServiceContext) sc;
				ReportCache reportCache = ReportCache.getInstance(wsc.getSession());
				ContentService cs = ServiceLocator.getContentService(sc);
				Content originalDoc = cs.getVersion(newId, ContentConstants.VERSION_ORIGINAL);
				reportCache.clearCachedReport(originalDoc.getId().toString());
			}
		}
		
		protected long writeDocumentFile(ImportDriver importDriver) throws AppianException {
			// content must be a ContentHaul.Report here, because the report data to serialize
			// comes from it.
			ContentHaul.Report report = (ContentHaul.Report) content;
			
			ProcessReport pr = report.getReportData();
			String arf = AppianReportFileSerializer.serialize(pr);
			
			OutputStream docOS = null;
			
			//Set the contents of the file.
			try { 
				docOS = FileUploader.getOutputStreamForDocument(report);
				// The serialized report is written as UTF-8, the same charset populate uses to
				// read it back.
				docOS.write(arf.getBytes("UTF-8"));
				docOS.close();
			} catch (IOException e) {
				throw new AppianException(e);
			} finally {
				if(docOS != null) {
					IOUtils.closeQuietly(docOS);
				}
			}
			
			File docFile = new File(report.getInternalFilename());
			
			return docFile.length();
		}
		
		protected String getDocumentExtension() {
			return "arf";
		}
		
	}
	
	/**
	 * A knowledge center adds expiration days to the fields written on update, in both full and
	 * incomplete updates.
	 */
	private static class KnowledgeCenterHelper extends ContentHaulHelper {
		
		public KnowledgeCenterHelper(KnowledgeCenter content, ContentHaul haul) {
			super(haul, content);
		}
		
		@Override
		protected Set<Integer> getFieldsToUpdate(boolean isUpdateIncomplete) {
			Set<Integer> fieldsToUpdate = super.getFieldsToUpdate(isUpdateIncomplete);
			// Update expiration days as well.
			fieldsToUpdate.add(ContentConstants.COLUMN_EXPIRATION_DAYS);
			return fieldsToUpdate;
		}
	}
	
	/**
	 * A personal knowledge center reuses the knowledge-center field set and differs only after
	 * create.
	 */
	private static class PersonalKnowledgeCenterHelper extends KnowledgeCenterHelper {
		
		public PersonalKnowledgeCenterHelper(KnowledgeCenter content, ContentHaul haul) {
			super(content, haul);
		}
		
		@Override
		public void postCreate(Long id, String uuid, ServiceContext sc) throws AppianException {
			// Add the favorite for the importer
			ServiceLocator.getContentService(sc).addFavorite(id);
			// The favorite is added before super.postCreate replaces or trims the role map, so it
			// happens while the importer still holds the roles set on create.
			super.postCreate(id, uuid, sc);
		}
	}
	
	/**
	 * Query rules bypass the content service. create and update save the Query through a
	 * QueryRuleRepository and set role sets there, and the post-create, post-update and resource
	 * hooks do nothing.
	 */
	private static class QueryRuleHelper extends RuleHelper {
		
		/**
		 * The same Query the QueryRule wrapper was built from; getIxObject returns it, so the haul
		 * holds the Query rather than the wrapper.
		 */
		private Query query;
		
		public QueryRuleHelper(Query query, ContentHaul haul) {
			super(new QueryRule(query), haul);
			this.query = query;
		}
		
		public Object getIxObject() {
			return query;
		}
		
		@Override
		protected Long createInternal(String uuid, ImportDriver importDriver, ServiceContext sc) throws AppianException {
		    // The uuid is set before save, and the returned id is copied back so the role set is
		    // applied to the saved rule.
		    QueryRuleRepository repository = getQueryRuleRepository(sc);
			query.setUuid(uuid);
			Long id = repository.save(query);
			query.setId(id);
			ContentRoleMap roleMap = haul.getRoleMap();
			if(roleMap != null) {
			    //Apply the imported role map to the query rule
                Set<ContentRole> roleSet = new HashSet<ContentRole>(Arrays.asList(roleMap.getRoles()));
                repository.setRoleSet(id, roleSet);
            } else {
                //Keep the roles set on create, without the importing user as administrator
                Set<ContentRole> createdRoleSet = repository.getRoleSet(id);
                // Mirrors the base postCreate: only the role named administrators loses the
                // importing user, and other roles stay as created.
                for(ContentRole role : createdRoleSet) {
                    if("administrators".equals(role.getName())) {
                        role.getUsernames().remove(sc.getIdentity().getIdentity());
                    }
                }
                repository.setRoleSet(id, createdRoleSet);
            }
			return id;
		}
		
		@Override
        protected Long updateInternal(Long id, String uuid, ImportDriver importDriver, boolean isUpdateIncomplete, ServiceContext sc) throws AppianException {
		    QueryRuleRepository repository = getQueryRuleRepository(sc);
		    query.setId(id);
			query.setUuid(uuid);
			Long queryRuleId = repository.save(query);
            //Apply the imported role map, or an empty one, to the query rule
            ContentRoleMap roleMap = haul.getRoleMap();
            // When no map was imported, the role set is replaced with one built from an empty
            // ContentRoleMap rather than left as it was.
            roleMap = roleMap == null ? new ContentRoleMap() : roleMap;
            Set<ContentRole> roleSet = new HashSet<ContentRole>(Arrays.asList(roleMap.getRoles()));
            repository.setRoleSet(id,roleSet);
			return queryRuleId;
		}
		
        /**
         * Builds a new repository on each call from the content, design expression and type
         * services plus a datatype model provider; nothing is cached between calls.
         */
        protected final QueryRuleRepository getQueryRuleRepository(ServiceContext sc) {
            ContentService cs = ServiceLocator.getContentService(sc);
            ExpressionService es = ServiceLocator.getDesignExpressionService(sc);
            TypeService ts = ServiceLocator.getTypeService(sc);
            DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);
            return new QueryRuleRepository(cs, es, ts, dtmRepoProvider);
        }

		@Override
		protected Set<Integer> getFieldsToUpdate(boolean isUpdateIncomplete) {
			// Empty and immutable; this helper's postUpdateInternal does not use the set.
			return Collections.emptySet();
		}

		/**
		 * No role-map step after create, since createInternal has already written the role set
		 * through the repository.
		 */
		@Override
		public void postCreate(Long id, String uuid, ServiceContext sc) throws AppianException {
		}

		/**
		 * Nothing runs after update, because updateInternal has already saved the query and its
		 * role set.
		 */
		@Override
		public void postUpdateInternal(Long id, Long newId, Set<Integer> fieldsToUpdate, ServiceContext sc) throws AppianException {
		}

		/**
		 * Query rules export no resources through the driver.
		 */
		@Override
		public void writeResources(Long id, ExportDriver exportDriver, ServiceContext sc) throws AppianException {
		}
	}


}

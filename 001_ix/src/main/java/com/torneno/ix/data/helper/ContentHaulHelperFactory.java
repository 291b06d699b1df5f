package com.torneno.ix.data.helper;

import com.torneno.ac.FileUploader;
import com.torneno.content.util.ContentUtils;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.data.ContentHaul;
import com.torneno.process.analytics2.display.ReportCache;
import com.torneno.process.analytics2.service.AppianReportFileSerializer;
import com.torneno.rules.query.Query;
import com.torneno.rules.query.QueryRule;
import com.torneno.rules.query.QueryRuleRepository;
import com.torneno.rules.util.RuleValidation;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContext;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.DuplicateExpressionException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.Approval;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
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

public class ContentHaulHelperFactory {

  private final ContentHaul haul;

  public ContentHaulHelperFactory(ContentHaul haul) {
    this.haul = haul;
  }

  public ContentHaulHelper getHelper(Object ixObject) throws AppianException {
    if (ixObject == null) {
      throw new NullPointerException("ixObject parameter cannot be null");
    }

    if (ixObject instanceof Content) {
      return getHelper((Content) ixObject);
    } else if (ixObject instanceof Query) {
      ContentHaulHelper helper = new QueryRuleHelper((Query) ixObject, haul);
      helper.init();
      return helper;
    } else {
      throw new IllegalArgumentException("Unexpected content type: " + ixObject.getClass());
    }
  }

  public ContentHaulHelper getHelper(Content content) throws AppianException {
    if (content == null) {
      throw new NullPointerException("content parameter cannot be null");
    }

    ContentHaulHelper helper;

    if (content instanceof QueryRule) {
      Query query = ((QueryRule) content).getQuery();
      helper = new QueryRuleHelper(query, haul);
    } else if (content instanceof Rule) {
      helper = new RuleHelper((Rule) content, haul);
    } else if (content instanceof Document) {
      Document document = (Document) content;
      if (ContentHaul.Report.isReport(document)) {
        helper = new ReportHelper((Document) content, haul);
      } else {
        helper = new DocumentHelper((Document) content, haul);
      }
    } else if (content instanceof PersonalKnowledgeCenter) {
      helper = new PersonalKnowledgeCenterHelper((KnowledgeCenter) content, haul);
    } else if (content instanceof KnowledgeCenter) {
      helper = new KnowledgeCenterHelper((KnowledgeCenter) content, haul);
    } else {
      // It is  other content type like site, folder, forum, post...
      helper = new ContentHaulHelper(haul, content);
    }

    helper.init();

    return helper;
  }

  public static class ContentHaulHelper {
    final Content content;
    final ContentHaul haul;

    public ContentHaulHelper(ContentHaul haul, Content content) {
      this.content = content;
      this.haul = haul;
    }

    public Object getIxObject() {
      return content;
    }

    public final void init() {
      haul.setIxObjectName(content.getName());
      haul.setIxObject(getIxObject());
    }

    /**
     * Populate any props post deserialization
     * @param id
     * @param sc
     * @throws AppianException
     */
    public void populate(Long id, ServiceContext sc) throws AppianException {
        if (Long.valueOf(0).equals(content.getForum())) {
          content.setForum(null);
        }
        // Export the role map of the original version
        Long originalVersionId = content.getOriginalContentId();
        ContentService cs = ServiceLocator.getContentService(sc);
        haul.setRoleMap(cs.getRoleMap(originalVersionId, false));
    }

    /**
     * Write any external resources to the archive.
     *
     * @param id
     * @param exportDriver
     * @param sc
     * @throws AppianException
     */
    public void writeResources(Long id, ExportDriver exportDriver, ServiceContext sc) throws AppianException {
      // Do nothing by default
    }

    /**
     * Allows the helper to throw an exception if the content conflicts with existing content in some way--
     * for example, trying to create a rule with a name that is already used by a different rule.
     *
     * @param uuid
     * @throws AppianException
     */
    public void validateForCreate(String uuid) throws AppianException {
    }

    /**
     * Creates the content in the system.
     *
     * @param uuid
     * @param importDriver
     * @param sc
     * @return The newly created content's ID.
     * @throws AppianException
     */
    public final Long create(String uuid, ImportDriver importDriver, ServiceContext sc) throws AppianException {
      Long id = createInternal(uuid, importDriver, sc);
      postCreate(id, uuid, sc);
      return id;
    }

    /**
     * Creates the given content.
     *
     * @param uuid - The content's UUID.
     * @param sc   - The ServicecContext.
     * @return
     * @throws AppianException
     */
    protected Long createInternal(String uuid, ImportDriver importDriver, ServiceContext sc) throws AppianException {
      content.setUuid(uuid);
      ContentService cs = ServiceLocator.getContentService(sc);
      Long id = cs.create(content, ContentConstants.UNIQUE_NONE);
      content.setId(id);
      return id;
    }

    /**
     * A hook for doing additional actions after the content has been created. By default it applies the
     * deployed role map.
     *
     * @param id - The ID of the newly-created content entity.
     * @throws AppianException
     */
    protected void postCreate(Long id, String uuid, ServiceContext sc) throws AppianException {
      // Use the actual role map if it was included in the deployment
      ContentRoleMap roleMap = haul.getRoleMap();
      ContentService cs = ServiceLocator.getContentService(sc);
      if (roleMap != null) {
        //could do a smarter check of merge or overwrite
        cs.setRoleMap(id, roleMap, Boolean.TRUE);
      } else {
        //this is what to do when no role map was included.
        //remove the importing user from the administrators of the created content.
        ContentRoleMap createdCRM = cs.getRoleMap(id, Boolean.FALSE);
        String currentUser = sc.getIdentity().getIdentity();
        createdCRM.removeAdministrators(new String[]{ currentUser});
        cs.setRoleMap(id, createdCRM, Boolean.TRUE);
      }
    }

    /**
     * Allows the helper to throw an exception if the content conflicts with existing content in some way.
     *
     * @param id - the id of a content in the system that matches the given uuid.
     * @param uuid - the uuid of the content in the system that was updated.
     * @param sc - the service context
     * @throws AppianException
     */
    public void validateForUpdate(Long id, String uuid, ServiceContext sc) throws AppianException {
    }

    /**
     * Updates the given content.
     *
     * @param id - The content's ID.
     * @param uuid - The content's UUID.
     * @return the ID of the updated content
     * @throws AppianException
     */
    public final Long update(Long id, String uuid, ImportDriver importDriver, ServiceContext sc) throws AppianException {
      Long newId = updateInternal(id, uuid, importDriver, false, sc);
      postUpdateInternal(id, newId, uuid, getFieldsToUpdate(false), false, sc);
      return newId;
    }

    /**
     * Updates the given content. Always updates the incomplete fields.
     *
     * @param id - The content's ID.
     * @param uuid - The content's UUID.
     * @return the ID of the updated content
     * @throws AppianException
     */
    public final Long updateIncomplete(Long id, String uuid, ImportDriver importDriver, ServiceContext sc)
        throws AppianException {
      Long newId = updateInternal(id, uuid, importDriver, true, sc);
      postUpdateInternal(id, newId, uuid, getFieldsToUpdate(true), true, sc);
      return newId;
    }

    /**
     * Updates the given content.
     *
     * @param id - The content's ID.
     * @param uuid - The content's UUID.
     * @param isUpdateIncomplete - Whether or not to use update incomplete fields instead of update
     * @param sc - ServiceContext
     * @return the <code>id</code> argument
     * @throws AppianException
     */
    protected Long updateInternal(Long id, String uuid, ImportDriver importDriver, boolean isUpdateIncomplete,
        ServiceContext sc) throws AppianException {
      content.setId(id);
      content.setUuid(uuid);
      return id;
    }

    /**
     * A hook for doing additional actions after the content has been updated. By default it moves the content,
     * updates its fields and merges the role maps.
     *
     * @param oldId - The ID of the existing content entity in the system to be updated by this deployment.
     * @param newId - The ID of the newly-created version to patch in, if different.
     * @param uuid - The content's UUID.
     * @param fieldsToUpdate - A set of fields to use in the update operation.
     * @param isUpdateIncomplete - Whether or not to use updateIncomplete instead
     * @param sc - ServiceContext
     * @throws AppianException
     */
    public void postUpdateInternal(Long oldId, Long newId, String uuid, Set<Integer> fieldsToUpdate,
                                   boolean isUpdateIncomplete, ServiceContext sc) throws AppianException {
      ContentService cs = ServiceLocator.getContentService(sc);

      // Move if any version has a different parent
      Content[] allVersions = (Content[]) cs
        .getAllVersionsPaging(oldId, 0, -1, ContentConstants.COLUMN_VERSION_ID,
                              Constants.SORT_ORDER_ASCENDING).getResults();
      for (Content version : allVersions) {
        Long oldParent = version.getParent();
        Long newParent = content.getParent();
        if (!oldParent.equals(newParent)) {
          cs.move(newId, newParent);
          break;
        }
      }

      // Update Fields
      if (!CollectionUtils.isEmpty(fieldsToUpdate)) {
        cs.updateFields(content, fieldsToUpdate
          .toArray(new Integer[fieldsToUpdate.size()]), ContentConstants.UNIQUE_NONE);
      }

      // The new role map to hold the merged role map
      ContentRoleMap existingContentRoleMap = cs.getRoleMap(oldId, false);
      // The role map for the version in the the deployment.
      ContentRoleMap roleMap = haul.getRoleMap();
      if (roleMap != null) {
        existingContentRoleMap.mergeWith(roleMap);
        // Keep the security setting from the deployed role map
        existingContentRoleMap.setSecurity(roleMap.getSecurity());
        cs.setRoleMapForAllVersions(newId, existingContentRoleMap, Boolean.TRUE);
      } else if (!newId.equals(oldId)) {
        // Without a deployed role map, carry the existing role map over to all versions of the new id.
        cs.setRoleMapForAllVersions(newId, existingContentRoleMap, Boolean.TRUE);
      }
    }

    /**
     * Gets the set of fields to use during the update operation.
     *
     * @param isUpdateIncomplete - Whether or not to update all incomplete fields.
     * @return The set of fields that are used in the update.
     */
    protected Set<Integer> getFieldsToUpdate(boolean isUpdateIncomplete) {
      Set<Integer> fieldsToUpdate = new HashSet<Integer>();
      fieldsToUpdate.add(ContentConstants.COLUMN_NAME);
      fieldsToUpdate.add(ContentConstants.COLUMN_DESCRIPTION);
      fieldsToUpdate.add(ContentConstants.COLUMN_VISIBILITY);
      fieldsToUpdate.add(ContentConstants.COLUMN_FORUM);
      return fieldsToUpdate;
    }

  }

  private static class RuleHelper extends ContentHaulHelper {
    public RuleHelper(Rule content, ContentHaul haul) {
      super(haul, content);
    }

    @Override
    public void validateForCreate(String uuid) throws AppianException {
      super.validateForCreate(uuid);
      String ruleName = content.getName();
      if (RuleValidation.isExistingFunctionName(ruleName)) {
        throw new DuplicateExpressionException(ErrorCode.RULE_IMPORT_DUPLICATE_EXPRESSION, new Object[] {ruleName, content.getUuid()});
      }
    }

    @Override
    protected Long createInternal(String uuid, ImportDriver importDriver, ServiceContext sc) throws AppianException {
      content.setUuid(uuid);
      ContentService cs = ServiceLocator.getContentService(sc);
      Long id = cs.create(content, ContentConstants.UNIQUE_FOR_TYPE);
      content.setId(id);
      return id;
    }

    @Override
    public void validateForUpdate(Long existingContentId, String uuid, ServiceContext sc) throws AppianException {
      super.validateForUpdate(existingContentId, uuid, sc);
      ContentService cs = ServiceLocator.getContentService(sc);
      Rule existingRule = (Rule) cs.getVersion(existingContentId, ContentConstants.VERSION_CURRENT);
      String existingRuleName = existingRule.getName();
      String newRuleName = content.getName();
      if (!existingRuleName.equals(newRuleName)) {
        throw new RenameNotAllowedException(ErrorCode.RULE_IMPORT_RENAME_NOT_ALLOWED, new Object[] { existingContentId + "", content.getUuid(), existingRuleName, newRuleName });
      }
    }

    @Override
    protected Long updateInternal(Long id, String uuid, ImportDriver importDriver, boolean isUpdateIncomplete,
        ServiceContext sc) throws AppianException {
      super.updateInternal(id, uuid, importDriver, isUpdateIncomplete, sc);
      ContentService cs = ServiceLocator.getContentService(sc);
      Approval approval = cs.createVersion(content, ContentConstants.UNIQUE_FOR_TYPE);
      return approval.getId()[0];
    }

    @Override
    protected Set<Integer> getFieldsToUpdate(boolean isUpdateIncomplete) {
      Set<Integer> fieldsToUpdate = super.getFieldsToUpdate(isUpdateIncomplete);
      if (isUpdateIncomplete) {
        fieldsToUpdate.add(ContentConstants.COLUMN_ATTRIBUTES);
      }
      return fieldsToUpdate;
    }

  }

  private static abstract class DocumentBaseHelper extends ContentHaulHelper {
    public DocumentBaseHelper(Document content, ContentHaul haul) {
      super(haul, content);
    }

    @Override
    protected Long createInternal(String uuid, ImportDriver importDriver, ServiceContext sc) throws AppianException {
      Document document = (Document) content;
      document.setExtension(getDocumentExtension());
      Long id = super.createInternal(uuid, importDriver, sc);
      writeDocument(id, importDriver, ServiceLocator.getContentService(sc));
      return id;
    }

    @Override
    protected Long updateInternal(Long id, String uuid, ImportDriver importDriver, boolean isUpdateIncomplete,
        ServiceContext sc) throws AppianException {
      super.updateInternal(id, uuid, importDriver, isUpdateIncomplete, sc);
      Document document = (Document) content;
      document.setExtension(getDocumentExtension());
      ContentService cs = ServiceLocator.getContentService(sc);
      Approval approval = cs.createVersion(document, ContentConstants.UNIQUE_NONE);
      Long newId = approval.getId()[0];
      writeDocument(newId, importDriver, cs);
      return newId;
    }

    final private void writeDocument(Long id, ImportDriver importDriver, ContentService cs) throws AppianException {
      Document document = (Document) content;
      String internalFilename = cs.getInternalFilename(id);
      document.setInternalFilename(internalFilename);
      int length = (int) writeDocumentFile(importDriver);
      document.setSize(length);
      cs.updateFields(document, new Integer[] {ContentConstants.COLUMN_SIZE}, ContentConstants.UNIQUE_NONE);
    }

    protected abstract long writeDocumentFile(ImportDriver importDriver) throws AppianException;
    protected abstract String getDocumentExtension();
  }

  private static class DocumentHelper extends DocumentBaseHelper {
    public DocumentHelper(Document content, ContentHaul haul) {
      super(content, haul);
    }

    @Override
    public void populate(Long id, ServiceContext sc) throws AppianException {
      super.populate(id, sc);
      Document document = (Document) content;
      haul.setResourceName("file." + document.getExtension());
    }

    @Override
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
        fis.close();
      } catch (Exception e) {
        throw new AppianException(e);
      } finally {
        IOUtils.closeQuietly(fis);
      }
    }

    @Override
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

    @Override
    protected String getDocumentExtension() {
      String resourceName = haul.getResourceName();
      return FilenameUtils.getExtension(resourceName);
    }
  }

  private static class ReportHelper extends DocumentBaseHelper {
    public ReportHelper(Document content, ContentHaul haul) {
      super(content, haul);
    }

    @Override
    public void populate(Long id, ServiceContext sc) throws AppianException {
      super.populate(id, sc);
      String arfXml;
      try {
        arfXml = ContentUtils.readDocumentContentAsString(id, ContentConstants.VERSION_CURRENT, "UTF-8", sc);
      } catch (IOException e) {
        throw new AppianException(e);
      }
      ProcessReport pr = AppianReportFileSerializer.deserialize(arfXml);
      haul.setIxObject(new ContentHaul.Report((Document) content, pr));
    }

    @Override
    public void postUpdateInternal(Long oldId, Long newId, String uuid, Set<Integer> fieldsToUpdate,
        boolean isUpdateIncomplete, ServiceContext sc) throws AppianException {
      super.postUpdateInternal(oldId, newId, uuid, fieldsToUpdate, isUpdateIncomplete, sc);
      if (sc instanceof WebServiceContext) {
        WebServiceContext wsc = (WebServiceContext) sc;
        ReportCache reportCache = ReportCache.getInstance(wsc.getSession());
        ContentService cs = ServiceLocator.getContentService(sc);
        Content originalDoc = cs.getVersion(newId, ContentConstants.VERSION_ORIGINAL);
        reportCache.clearCachedReport(originalDoc.getId().toString());
      }
    }

    @Override
    protected long writeDocumentFile(ImportDriver importDriver) throws AppianException {
      ContentHaul.Report report = (ContentHaul.Report) content;
      ProcessReport pr = report.getReportData();
      String arf = AppianReportFileSerializer.serialize(pr);
      OutputStream docOS = null;
      try {
        docOS = FileUploader.getOutputStreamForDocument(report);
        docOS.write(arf.getBytes("UTF-8"));
        docOS.close();
      } catch (IOException e) {
        throw new AppianException(e);
      } finally {
        if (docOS != null) {
          IOUtils.closeQuietly(docOS);
        }
      }
      File docFile = new File(report.getInternalFilename());
      return docFile.length();
    }

    @Override
    protected String getDocumentExtension() {
      return "arf";
    }
  }

  private static class KnowledgeCenterHelper extends ContentHaulHelper {

    public KnowledgeCenterHelper(KnowledgeCenter content, ContentHaul haul) {
      super(haul, content);
    }

    @Override
    protected Set<Integer> getFieldsToUpdate(boolean isUpdateIncomplete) {
      Set<Integer> fieldsToUpdate = super.getFieldsToUpdate(isUpdateIncomplete);
      fieldsToUpdate.add(ContentConstants.COLUMN_EXPIRATION_DAYS);
      return fieldsToUpdate;
    }

  }

  private static class PersonalKnowledgeCenterHelper extends KnowledgeCenterHelper {

    public PersonalKnowledgeCenterHelper(KnowledgeCenter content, ContentHaul haul) {
      super(content, haul);
    }

    @Override
    public void postCreate(Long id, String uuid, ServiceContext sc) throws AppianException {
      ServiceLocator.getContentService(sc).addFavorite(id);
      super.postCreate(id, uuid, sc);
    }

  }

  private static class QueryRuleHelper extends RuleHelper {
    private Query query;

    public QueryRuleHelper(Query query, ContentHaul haul) {
      super(new QueryRule(query), haul);
      this.query = query;
    }

    @Override
    public Object getIxObject() {
      return query;
    }

    @Override
    public void populate(Long id, ServiceContext sc) throws AppianException {
      QueryRuleRepository repository = getQueryRuleRepository(sc);
      query = repository.load(id);
      haul.setIxObject(query);
      Set<Role> roleSet = repository.getRoleSet(id);
      ContentRoleMap roleMap = new ContentRoleMap();
      roleMap.setRoles(roleSet.toArray(new Role[0]));
      haul.setRoleMap(roleMap);
    }

    @Override
    public void writeResources(Long id, ExportDriver exportDriver, ServiceContext sc) throws AppianException {
      // Do nothing
    }

    @Override
    protected Long createInternal(String uuid, ImportDriver importDriver, ServiceContext sc) throws AppianException {
      QueryRuleRepository repository = getQueryRuleRepository(sc);
      query.setUuid(uuid);
      Long id = repository.save(query);
      query.setId(id);

      //role map merge or overwrite, needs to support rm defined or undefined
      ContentRoleMap roleMap = haul.getRoleMap();
      if (roleMap != null) {
        Set<Role> roleSet = new HashSet<Role>(Arrays.asList(roleMap.getRoles()));
        repository.setRoleSet(id, roleSet);
      } else {
        Set<Role> createdRoleSet = repository.getRoleSet(id);
        for (Role role : createdRoleSet) {
          if ("administrators".equals(role.getName())) {
            role.getUsernames().remove(sc.getIdentity().getIdentity());
          }
        }
        repository.setRoleSet(id, createdRoleSet);
      }

      return id;
    }

    @Override
    public void postCreate(Long id, String uuid, ServiceContext sc) throws AppianException {
      // Do nothing, as role map copy is already handled.
    }

    @Override
    protected Long updateInternal(Long id, String uuid, ImportDriver importDriver, boolean isUpdateIncomplete,
        ServiceContext sc) throws AppianException {
      QueryRuleRepository repository = getQueryRuleRepository(sc);
      query.setId(id);
      query.setUuid(uuid);
      Long queryRuleId = repository.save(query);

      // Use the actual role map if it was included in the deployment
      ContentRoleMap roleMap = haul.getRoleMap();
      if (roleMap != null) {
        Set<Role> roleSet = new HashSet<Role>(Arrays.asList(roleMap.getRoles()));
        repository.mergeRoleSet(id, roleSet);
      }
      return queryRuleId;
    }

    @Override
    public void postUpdateInternal(Long id, Long newId, String uuid, Set<Integer> fieldsToUpdate,
                                   boolean isUpdateIncomplete, ServiceContext sc) throws AppianException { /* Do nothing */ }

    protected final QueryRuleRepository getQueryRuleRepository(ServiceContext sc) {
      ContentService cs = ServiceLocator.getContentService(sc);
      ExpressionService es = ServiceLocator.getDesignExpressionService(sc);
      TypeService ts = ServiceLocator.getTypeService(sc);
      DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);
      return new QueryRuleRepository(cs, es, ts, dtmRepoProvider);
    }

    @Override
    protected Set<Integer> getFieldsToUpdate(boolean isUpdateIncomplete) {
      return Collections.emptySet();
    }
  }
}

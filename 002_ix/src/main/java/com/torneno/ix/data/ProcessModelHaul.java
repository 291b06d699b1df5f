/*
 * Moves one process model through export and import, along with its folder, role map, two
 * dashboard pages and publish flag. On export, populate loads the model and strips its security.
 * bindIds and extractReferences then record the rules and datatypes its expressions use. On
 * import, JAXB fills the DOM and the uuid fields, and afterUnmarshal turns the DOM into the model.
 * findIds resolves rule and type references, including names with a wildcard namespace. create or
 * update then saves the model, and complete publishes it later using the flag that cacheImportData
 * stored in the driver's publish state.
 */
package com.torneno.ix.data;

import com.torneno.common.ServerSynchronizationUtils;
import com.torneno.core.design.DependenciesTransformer;
import com.torneno.core.design.RuleNameToUuidTransformer;
import com.torneno.core.design.Transformer;
import com.torneno.core.design.TypeTransformer;
import com.torneno.core.expr.rule.Rule;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.TypedId;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedReferenceException;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.ForeignKey;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.ProcessModelAdapter;
import com.torneno.ix.xml.adapters.ProcessModelHaulAdapter;
import com.torneno.ix.xml.adapters.RoleMapAdapter;
import com.torneno.process.validation.Location;
import com.torneno.process.validation.ValidateProcessModel;
import com.torneno.process.xmlconversion.ProcessPortServiceImpl;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.common.Security;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.Attachment;
import com.torneno.suiteapi.process.Note;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessModelFacade;
import com.torneno.suiteapi.process.ProcessModelWithErrors;
import com.torneno.suiteapi.process.ProcessNode;
import com.torneno.suiteapi.process.ProcessRoleMap;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.W3CDomHandler;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 *<pre>
 * Attributes-Not-Serialized:
 *  typeQNames
 * Attributes-To-Transform-By-Hand:
 *  processModel
 *   - Note/Attachment author names are set to current user
 *</pre>
 */
@XmlRootElement
@XmlType(propOrder = {"folderUuid", "modelDashboardPageUuid", "processDashboardPageUuid", "roleMap", "processModel0",
        "isPublished"})
@XmlJavaTypeAdapter(ProcessModelHaulAdapter.class)
public class ProcessModelHaul extends Haul<Long, String> {

    private static final Logger LOG = Logger.getLogger(ProcessModelHaul.class);

    // Raw XML of the model, held only between JAXB unmarshalling and afterUnmarshal, which
    // converts it into pm and then nulls it.
    private Element pmDom;
    private ProcessModel pm;
    // Datatype QNames taken from the dependency scan; not serialized, and rebuilt lazily in
    // bindIds whenever it is null.
    private List<QName> typeQNames;
    // Local id of the parent folder; getFolderId's ForeignKey annotation ties it to folderUuid,
    // and it may not be null.
    private Long folderId;
    private String folderUuid;
    private ProcessRoleMap roleMap;
    private Long modelDashboardPageId;
    private String modelDashboardPageUuid;
    private Long processDashboardPageId;
    private String processDashboardPageUuid;
    // Filled on export from the model's version status, written to XML, and on import copied into
    // the driver's publish state, which complete reads.
    private boolean isPublished;

    // Not passed back to frontend, Cached for internal use
    private DependenciesTransformer dependencies;

    public ProcessModelHaul() {
        super();

    }

    // Named with an "is" prefix so the JAXB property matches the "isPublished" entry in propOrder.
    @XmlElement
    public boolean getIsPublished() {
        return isPublished;
    }

    public void setIsPublished(boolean isPublished) {
        this.isPublished = isPublished;
    }

    @Override
    @XmlTransient
    public LocaleString getName() {
        return pm == null ? null : pm.getName();
    }

    @XmlTransient
    @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
    public ProcessModel getProcessModel() {
        return pm;
    }

    // Clears typeQNames so the next bindIds derives type names from the dependencies again rather
    // than keeping names from an earlier model.
    public void setProcessModel(ProcessModel pm) {
        this.pm = pm;
        typeQNames = null;
    }

    // Any-element property that carries the model as raw DOM, leaving ProcessModelAdapter to do
    // the real conversion.
    @XmlAnyElement(W3CDomHandler.class)
    Element getProcessModel0() {
        return this.pmDom;
    }

    void setProcessModel0(Element processModel0) {
        this.pmDom = processModel0;
    }

    // JAXB calls this by reflection once unmarshalling ends; it converts the DOM into pm and drops
    // the DOM so only the object form remains.
    private void afterUnmarshal(Unmarshaller u, Object parent) {
        this.pm = ProcessModelAdapter.toProcessModel(this.pmDom);
        this.pmDom = null;
    }

    // The id itself is transient; export turns it into folderUuid, and import resolves folderUuid
    // back into this id.
    @XmlTransient
    @ForeignKey(type = "processModelFolder", uuidField = "folderUuid", nullable = false, breadcrumb = BreadcrumbText.pmFolder)
    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    @XmlElement
    public String getFolderUuid() {
        return folderUuid;
    }

    public void setFolderUuid(String folderUuid) {
        this.folderUuid = folderUuid;
    }

    @XmlElement
    @XmlJavaTypeAdapter(RoleMapAdapter.class)
    @HasForeignKeys(breadcrumb = BreadcrumbText.roleMap)
    public RoleMap getRoleMap() {
        return roleMap;
    }

    // Wraps any RoleMap in a new ProcessRoleMap, because create and update hand roleMap to the
    // security calls as a ProcessRoleMap; null stays null.
    public void setRoleMap(RoleMap roleMap) {
        if (roleMap == null) {
            this.roleMap = null;
        } else {
            this.roleMap = new ProcessRoleMap(roleMap);
        }
    }

    // Optional link to a page; nullable = true lets a model without a model dashboard export and
    // import.
    @XmlTransient
    @ForeignKey(type = "page", uuidField = "modelDashboardPageUuid", nullable = true, breadcrumb = BreadcrumbText.pmModelDashboardPage)
    public Long getModelDashboardPageId() {
        return modelDashboardPageId;
    }

    public void setModelDashboardPageId(Long modelDashboardPageId) {
        this.modelDashboardPageId = modelDashboardPageId;
    }

    @XmlElement
    public String getModelDashboardPageUuid() {
        return modelDashboardPageUuid;
    }

    public void setModelDashboardPageUuid(String modelDashboardPageUuid) {
        this.modelDashboardPageUuid = modelDashboardPageUuid;
    }

    @XmlTransient
    @ForeignKey(type = "page", uuidField = "processDashboardPageUuid", nullable = true, breadcrumb = BreadcrumbText.pmProcessDashboardPage)
    public Long getProcessDashboardPageId() {
        return processDashboardPageId;
    }

    public void setProcessDashboardPageId(Long processDashboardPageId) {
        this.processDashboardPageId = processDashboardPageId;
    }

    @XmlElement
    public String getProcessDashboardPageUuid() {
        return processDashboardPageUuid;
    }

    public void setProcessDashboardPageUuid(String processDashboardPageUuid) {
        this.processDashboardPageUuid = processDashboardPageUuid;
    }

    // Fills every exported field from the server. The role map is read while the model still
    // carries its security, and only afterwards is the security stripped.
    @Override
    protected void populate(ServiceManager manager, ServiceContext sc,
            Long id, String uuid, ExportDriver driver) throws AppianException {
        ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);

        // Try to get PM from cache first if it's there
        pm = (ProcessModel) driver.getHaulDataCache().getObject(Type.PROCESS_MODEL, uuid);
        // Evicts the cached entry so a later export of the same uuid does not reuse this
        // already-modified model object.
        driver.getHaulDataCache().getObjects().get(Type.PROCESS_MODEL).remove(uuid);

        // On a cache miss, the latest published version is loaded and its notes content is merged
        // in; a cached model is used as it is.
        if (pm == null) {
            // Get latest published version of process model
            pm = pds.getProcessModelLatestPublishedVersion(id);

            // Load the notes content into the model
            ProcessModelFacade.updateProcessModelWithNotesContent(pm, sc);
        }

        populateDependencies(sc);

        // Get parent folder for process model
        folderId = pm.getFolderId();
        // isPublished is true only when the version status code equals 2.
        isPublished = pm.getVersionStatus() == 2;
        // Get the security for the process model
        roleMap = (ProcessRoleMap) pm.getSecurity().getNative();

        // Get Dashboard Pages for process model
        modelDashboardPageId = pds.getDashboardPageForProcessModel(id);
        // Both dashboard ids come from the service by model id and are null when no page is set;
        // the ForeignKey annotations mark them as nullable.
        processDashboardPageId = pds.getProcessDashboardPageForProcessModel(id);

        // Must run after the role map has been read above, because it sets the model's security to
        // null.
        clearUnsupportedFields(pm);
    }

    // Runs a dependency collector and a rule-name-to-uuid transformer over the model in one pass,
    // then derives typeQNames from what was collected.
    private void populateDependencies(ServiceContext sc) {
        dependencies = new DependenciesTransformer(false);

        RuleNameToUuidTransformer ruleToUuidTransformer = new RuleNameToUuidTransformer(
                TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT);
        List<Transformer> transformers = Lists.newArrayList(dependencies, ruleToUuidTransformer);
        try {
            // Any exception is swallowed, so dependencies holds whatever was gathered before the
            // failure, and export continues.
            ValidateProcessModel.transform(sc, pm, transformers, true);
        } catch (Exception e) {
            // pass - don't care if it validates since we just want the dependencies
        }
        populateTypeQNames(dependencies);
    }

    // Copies the collector's type QNames into a new list, so later changes to typeQNames do not
    // reach the collector's set.
    private void populateTypeQNames(DependenciesTransformer dependencies) {
        typeQNames = Lists.newArrayList(dependencies.getTypeUuids());
    }

    /*
     * security settings are removed from the model and its nodes
     */
    private static void clearUnsupportedFields(ProcessModel pm) {
        // Drops model-level, default-process and per-node default security; on import, create and
        // update apply security separately from roleMap.
        pm.setSecurity(null);
        pm.setDefaultProcessSecurity(null);
        for (ProcessNode n : pm.getProcessNodes()) {
            n.setDefaultNodeInstanceSecurity(null);
        }
    }

    // Creates a new model under the imported uuid and folder, with the importing user as creator,
    // then applies dashboards and security to the new id.
    @Override
    protected Long create(ServiceManager manager, ServiceContext sc, String uuid,
            ImportDriver driver) throws AppianException {
        ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
        String currentUsername = sc.getIdentity().getIdentity();
        pm.setUuid(uuid);
        pm.setFolderId(folderId);
        resetCreators(pm, currentUsername);
        clearUnsupportedFields(pm);

        // Notes are taken out before createProcessModel, then saved against the returned model so
        // they attach to its new id.
        Map notesMap = ProcessModelFacade.getNotesFromProcessModel(pm);
        pm = pds.createProcessModel(pm);
        ProcessModelFacade.saveProcessModelAndNodeNotes(notesMap, pm, sc);
        Long pmId = pm.getId();

        // fromCreate is true, so a null dashboard id simply leaves the new model without that page
        // instead of calling a remove.
        saveOrUpdateDashboards(pmId, modelDashboardPageId, processDashboardPageId, sc, true);

        // Without an imported role map, the model keeps its default security, except that the
        // importing user is removed from the admin owners.
        if (roleMap != null) {
            Security security = new Security();
            security.setNative(roleMap);
            pds.setSecurityForProcessModel(pmId, security);
        } else {
            // When no role map is provided, remove the current user from the admin owners of the new PM
            Security security = pds.getSecurityForProcessModel(pmId);
            ProcessRoleMap createdRM = (ProcessRoleMap) security.getNative();
            createdRM.removeAdminOwners(new String[] { currentUsername });
            security.setNative(createdRM);
            pds.setSecurityForProcessModel(pmId, security);
        }
        // Records this model's publish flag under its uuid so that complete, which runs later,
        // knows whether to publish it.
        cacheImportData(uuid, driver);
        return pmId;
    }

    // Overwrites the existing model with the given id, in the same order as create, except that
    // missing dashboards are removed and security is always replaced.
    @Override
    protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id,
            ImportDriver driver) throws AppianException {
        ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
        String currentUsername = sc.getIdentity().getIdentity();

        pm.setId(id);
        pm.setUuid(uuid);
        pm.setFolderId(folderId);

        resetCreators(pm, currentUsername);

        clearUnsupportedFields(pm);

        // With fromCreate false, a null page id removes the existing dashboard, so the model ends
        // up matching the package exactly.
        saveOrUpdateDashboards(id, modelDashboardPageId, processDashboardPageId, sc, false);
        Map notesMap = ProcessModelFacade.getNotesFromProcessModel(pm);
        pm = pds.updateProcessModel(pm);
        ProcessModelFacade.saveProcessModelAndNodeNotes(notesMap, pm, sc);
        Security security = pds.getSecurityForProcessModel(id);
        // A missing role map is saved as an empty ProcessRoleMap, which replaces the roles the
        // existing model had.
        security.setNative(roleMap == null ? new ProcessRoleMap() : roleMap);
        pds.setSecurityForProcessModel(id, security);

        cacheImportData(uuid, driver);
        return id;
    }

    /**
     * Sets the creator of this model, any notes, and any attachments to specified username
     *
     * @param pm
     *            - the process model to update
     * @param newCreatorUsername
     *            - the current user
     */
    private static void resetCreators(ProcessModel pm, String newCreatorUsername) {
        // The creator, last modifier and owner all become the importing user; notes and
        // attachments on the model and each node are then reset the same way.
        pm.setCreatorUsername(newCreatorUsername);
        pm.setLastModifiedUsername(newCreatorUsername);
        pm.setOwnerUsername(newCreatorUsername);

        resetNoteCreators(pm.getNotes(), newCreatorUsername);
        resetAttachmentCreators(pm.getAttachments(), newCreatorUsername);

        for (ProcessNode node : pm.getProcessNodes()) {
            resetNoteCreators(node.getNotes(), newCreatorUsername);
            resetAttachmentCreators(node.getAttachments(), newCreatorUsername);
        }
    }

    /**
     * Sets Note authors to specified username
     */
    private static void resetNoteCreators(Note[] notes, String newCreatorUsername) {
        // A null note array is skipped; every note in a non-null array gets the new author.
        if (notes != null) {
            for (Note note : notes) {
                note.setAuthor(newCreatorUsername);
            }
        }
    }

    /**
     * Sets Attachment authors to specified username
     */
    private static void resetAttachmentCreators(Attachment[] attachments, String newCreatorUsername) {
        // A null attachment array is skipped; every attachment in a non-null array gets the new
        // attachedBy user.
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                attachment.setAttachedBy(newCreatorUsername);
            }
        }
    }

    // Each of the two dashboards is handled on its own: a non-null page id is set, and a null one
    // is removed only when fromCreate is false.
    private static void saveOrUpdateDashboards(Long pmId, Long modelDashboardPageId, Long processDashboardPageId,
                                                        ServiceContext sc, boolean fromCreate) throws InvalidProcessModelException, PrivilegeException {

        ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
        if (modelDashboardPageId != null) {
            pds.setDashboardPageForProcessModel(pmId, modelDashboardPageId);
        } else if (!fromCreate) { // missing dashboards are only removed on update
            pds.removeDashboardPageForProcessModel(pmId);
        }

        if (processDashboardPageId != null) {
            pds.setProcessDashboardPageForProcessModel(pmId, processDashboardPageId);
        } else if (!fromCreate) {
            pds.removeProcessDashboardPageForProcessModel(pmId);
        }
    }

    // Publishes imported models whose stored publish flag is true, once create or update has run;
    // models marked unpublished are left untouched.
    @Override
    protected void complete(ServiceManager manager, ServiceContext sc, String uuid, Long id,
            ImportDriver driver) throws AppianException {
        // The flag comes from the driver's publish state that cacheImportData filled, not from
        // this object's isPublished field.
        boolean isPublished = driver.getHaulDataCache().getPublishState().isPublished(uuid);

        if (!isPublished) {
            return;
        }

        ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
        // Reloads the saved model by id, so publishing works from the server's copy and not from
        // the imported object.
        pm = pds.getProcessModel(id);
        ProcessModelWithErrors pmwe;
        // publish within a server synchronization context
        try (ServerSynchronizationUtils onlyOnce = ServerSynchronizationUtils.onlyOnce()) {
            ServerSynchronizationUtils.synchronize();
            pmwe = pds.saveAndPublishProcessModel(pm, false);
        }

        // On a failed publish, the model is unlocked first; a failure to unlock is only logged, so
        // the exception thrown below is about the publish errors.
        if (!pmwe.isPublished()) {
            try {
                // unlock the process model after the failed publish
                pds.unlockProcessModel(id, false);
            } catch (Exception e) {
                LOG.error("Could not unlock process model after failed publish. id=" + id + ", uuid=" + uuid + ", sc="
                        + sc, e);
            }
            throw new AppianException(getUnpublishableExceptionMessage(pmwe));
        }
        // A successful publish is followed by the same unlock, and here an unlock failure
        // propagates to the caller.
        pds.unlockProcessModel(id, false);
    }

    // Package-private so that both create and update can record the imported publish flag under
    // the model's uuid.
    void cacheImportData(String uuid, ImportDriver driver) {
        PublishState ps = driver.getHaulDataCache().getPublishState();
        ps.setPublished(uuid, isPublished);
    }

    // Builds the failure text from three optional parts; each part is included only when its array
    // or result list is non-empty.
    private static String getUnpublishableExceptionMessage(ProcessModelWithErrors pmwe) {
        String invalidUsersMsg = null;
        String[] invalidUsers = pmwe.getInvalidUsers();
        if (invalidUsers != null && invalidUsers.length > 0) {
            invalidUsersMsg = Arrays.toString(invalidUsers);
        }
        String errorsMsg = null;
        String[] errors = pmwe.getErrorsAndWarnings();
        if (errors != null && errors.length > 0) {
            errorsMsg = Arrays.toString(errors);
        }
        String unpublishableChildrenMsg = null;
        ResultList rl = pmwe.getUnpublishableChildren();
        if (rl != null && rl.getNumResults() > 0) {
            unpublishableChildrenMsg = Arrays.toString(rl.getResults());
        }
        // Example: errors {"e1"} with no invalid users or children gives "The model could not be
        // published. Errors: [e1] ".
        return "The model could not be published. " +
                (errorsMsg == null ? "" : "Errors: " + errorsMsg + " ") +
                (invalidUsersMsg == null ? "" : "Invalid users: " + invalidUsersMsg + " ") +
                (unpublishableChildrenMsg == null ? "" : "Unpublishable children: " + unpublishableChildrenMsg);
    }

    // Binds the model's content and datatype dependencies to the export bindings, after the base
    // class has bound the annotated foreign keys.
    @Override
    protected void bindIds(ServiceContext sc, Long id, String uuid, ExportBindingMap bindings,
            Diagnostics diagnostics) throws AppianException {
        super.bindIds(sc, id, uuid, bindings, diagnostics);

        TypedId<ProcessModelHaul, Long, String> thisId = getTypedId(id, uuid);

        // Remove any attachments whose attachedObject values have gotten cleared
        pm.setAttachments(removeAttachmentsWithClearedReferences(pm.getAttachments()));
        // Node attachments are filtered in the same way as the model's own attachments.
        for (ProcessNode node : pm.getProcessNodes()) {
            node.setAttachments(removeAttachmentsWithClearedReferences(node.getAttachments()));
        }

        // The dependencies collected in populate are reused; only a model that arrived here
        // without them is scanned again.
        if (dependencies == null) {
            dependencies = getDependencies(sc, pm);
        }

        // System rules are skipped; each other rule's content id is bound with breadcrumbs from
        // the location where the rule is used.
        for (Map.Entry<Rule, Location> entry : dependencies.getRulesWithLocations().entries()) {
            Rule rule = entry.getKey();
            if (rule.isSystem()) {
                continue;
            }
            ReferenceContext refMd = ReferenceContext.refCtxBuilder(thisId).nullable()
                    .breadcrumbs(entry.getValue().asBreadcrumbs()).build();
            bindings.get(Type.CONTENT).bindReferences(ImmutableList.of(rule.getContentId()), refMd);
        }

        // typeQNames is null when setProcessModel replaced the model, so it is rebuilt from the
        // current dependencies.
        if (typeQNames == null) {
            populateTypeQNames(dependencies);
        }

        BinderFacade binderFacade = new BinderFacade(sc);
        // Converts the type QNames to datatype ids, so that each id can be checked for
        // deactivation below.
        Set<Long> typeIds = binderFacade.getIdsFromUuids(Type.DATATYPE, typeQNames);
        Set<Long> inactiveTypeIds = new LinkedHashSet<>();
        ReferenceContext typesInExprsMd = ReferenceContext.refCtxBuilder(thisId).nullable()
                .breadcrumbs(BreadcrumbText.pmTypesInExprs).build();

        for (Long typeId : typeIds) {
            Datatype datatype = DatatypeUtils.getDatatype(typeId, sc);

            if (DatatypeUtils.isDeactivated(datatype)) {
                inactiveTypeIds.add(typeId);
            }
        }

        // Deactivated types are dropped unless the bindings allow binding them. Example: ids {5,
        // 9} with 9 deactivated and the flag off bind only {5}.
        if (inactiveTypeIds.size() > 0 && !bindings.bindDeactivatedDatatypes()) {
            typeIds.removeAll(inactiveTypeIds);
        }

        // All remaining type ids are bound under one shared breadcrumb for types used in
        // expressions.
        bindings.get(Type.DATATYPE).bindReferences(typeIds, typesInExprsMd);
    }

    // Adds outgoing references to content and datatypes to the list, after the references the base
    // class adds.
    @Override
    protected void extractReferences(ServiceContext sc, Long id, String uuid,
            List<ObjectReference> references, Diagnostics diagnostics) throws AppianException {
        super.extractReferences(sc, id, uuid, references, diagnostics);

        TypedId<ProcessModelHaul, Long, String> thisId = getTypedId(id, uuid);

        if (dependencies == null) {
            dependencies = getDependencies(sc, pm);
        }

        for (Map.Entry<Rule, Location> entry : dependencies.getRulesWithLocations().entries()) {
            Rule rule = entry.getKey();
            // Unlike bindIds, system rules are not filtered out here; a rule is skipped only when
            // it has no content id.
            if (rule.getContentId() == null) {
                continue;
            }
            ReferenceContext refMd = ReferenceContext.refCtxBuilder(thisId).nullable()
                    .breadcrumbs(entry.getValue().asBreadcrumbs()).build();
            references.add(ObjectReference.builder(refMd, Type.CONTENT).buildWithToId(
                    rule.getContentId()));
        }

        ReferenceContext typesInExprsMd = ReferenceContext.refCtxBuilder(thisId).nullable()
                .breadcrumbs(BreadcrumbText.pmTypesInExprs).build();
        // Types that the dependencies hold by id and types they hold by QName are added as two
        // separate groups of references.
        references.addAll(ObjectReference.getListOfRefsForIds(typesInExprsMd, Type.DATATYPE,
                dependencies.getTypesReferencedById()));
        references.addAll(ObjectReference.getListOfRefsForUuids(typesInExprsMd, Type.DATATYPE,
                dependencies.getTypesReferencedByQName()));
    }

    /**
     * Get dependencies from ValidateProcessModel but don't throw if PM has errors -- just
     * return whatever dependencies were collected.
     */
    private DependenciesTransformer getDependencies(ServiceContext sc, ProcessModel pm) {
        // Uses a fresh collector on each call, so repeated calls do not add up results.
        DependenciesTransformer transformer = new DependenciesTransformer(false);
        try {
            // Exceptions are swallowed on purpose, so a model that fails validation still yields
            // the dependencies found before the failure.
            ValidateProcessModel.validate(sc, pm, transformer, false, true);
        } catch (Exception e) {
            // pass - don't care if it validates since we just want the dependencies, and if it fails we just won't have the dependencies
        }
        return transformer;
    }

    // Keeps null entries, attachments without an attached object, and attachments whose attached
    // object still has a string id. Example: [a(no object), b(id "x"), c(id null)] gives [a, b].
    private static Attachment[] removeAttachmentsWithClearedReferences(Attachment[] attachments) {
        List<Attachment> validAttachments = new ArrayList<>();
        for (Attachment a : attachments) {
            if (a == null || a.getAttachedObject() == null || a.getAttachedObject().getStringId() != null) {
                validAttachments.add(a);
            }
        }
        // Always returns a new array, so callers replace the model's or node's attachment array
        // rather than edit it.
        return validAttachments.toArray(new Attachment[] {});
    }

    // Import side: after the base class, binds rule uuids and datatype QNames from the model's
    // expressions, then fills save-as data for form elements.
    @Override
    protected void findIds(ServiceContext sc, String uuid, Long id, ImportBindingMap bindings,
            Diagnostics diagnostics) throws AppianException {
        super.findIds(sc, uuid, id, bindings, diagnostics);
        TypedId<ProcessModelHaul, Long, String> thisId = getTypedId(id, uuid);

        // Fills in ids that depend on this system before scanning, so the dependency scan below
        // works on the updated model.
        ProcessPortServiceImpl.populateAllAcAndAcpInstanceIdsForLocalIds(pm, sc);
        DependenciesTransformer transformer = null;
        // The scan runs inside an onlyOnce synchronization scope, which closes before any bindings
        // are made.
        try (ServerSynchronizationUtils onlyOnce = ServerSynchronizationUtils.onlyOnce()) {
            transformer = getDependencies(sc, pm);
        }
        // Each rule is bound by its uuid here, while export bound it by content id; system rules
        // are not skipped.
        for (Map.Entry<Rule, Location> entry : transformer.getRulesWithLocations().entries()) {
            Rule rule = entry.getKey();
            ReferenceContext refCtx = ReferenceContext.refCtxBuilder(thisId)
                    .nullable()
                    .breadcrumbs(entry.getValue().asBreadcrumbs())
                    .build();
            bindings.get(Type.CONTENT).bindReferences(ImmutableList.of(rule.getUuid()), refCtx);
        }

        // Rule uuids that the scan could not resolve are still bound, under the breadcrumb for
        // rules used in expressions.
        if (!transformer.getInvalidRuleUUIDS().isEmpty()) {
            // Bind references to rule UUIDs that could not be resolved
            ReferenceContext rulesInExprsCtx = ReferenceContext.refCtxBuilder(thisId).nullable()
                    .breadcrumbs(BreadcrumbText.pmRulesInExprs).build();
            bindings.get(Type.CONTENT).bindReferences(transformer.getInvalidRuleUUIDS(), rulesInExprsCtx);
        }

        ReferenceContext typesInExprsCtx = ReferenceContext.refCtxBuilder(thisId).nullable()
                .breadcrumbs(BreadcrumbText.pmTypesInExprs).build();

        Set<QName> referencedTypes = transformer.getTypeUuids();

        // May change referencedTypes, replacing wildcard-namespace names with resolved QNames or
        // throwing, so it must run before the bind below.
        handleReferencedTypesWithoutNamespaces(sc, bindings, typesInExprsCtx, referencedTypes);

        bindings.get(Type.DATATYPE).bindReferences(referencedTypes, typesInExprsCtx);
        // Runs last, after all references are bound, and uses the type service from the service
        // context.
        ProcessPortServiceImpl.populateFormElementsSaveAs(pm, ServiceLocator.getTypeService(sc));
    }

    /**
     * Resolves references to types where the namespace was made a wildcard,
     * so the XML contains `!WILDCARD!CustomTypeName`. The type is located based on its name and
     * mapped to the type's namespace based on whether the type is present in the package
     * or target system.
     */
    private static void handleReferencedTypesWithoutNamespaces(ServiceContext sc, ImportBindingMap bindings,
            ReferenceContext typesInExprsCtx, Set<QName> referencedTypes) throws UnresolvedReferenceException {
        // Returns at once when no QName has the "!WILDCARD!" namespace; otherwise it edits the
        // given set in place.
        Set<QName> referencedTypesWithWildcardNamespaces = Sets.newHashSet();
        for (QName referencedType : referencedTypes) {
            if ("!WILDCARD!".equals(referencedType.getNamespaceURI())) {
                referencedTypesWithWildcardNamespaces.add(referencedType);
            }
        }

        if (referencedTypesWithWildcardNamespaces.isEmpty()) {
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Found references to types without a namespace: " + referencedTypesWithWildcardNamespaces);
        }

        // Wildcard entries are removed first and then added back in resolved form below, so none
        // reach the bind step unresolved.
        referencedTypes.removeAll(referencedTypesWithWildcardNamespaces);

        // Assumes the bindings object is also the ImportDriver; any other ImportBindingMap would
        // fail this cast.
        ImportDriver driver = (ImportDriver) bindings;
        // Datatypes in the package are those still remaining plus those already transported.
        Set<QName> dtsInPackage = Sets.union(driver.getRemaining().get(Type.DATATYPE),
                driver.getTransported().get(Type.DATATYPE).keySet());
        Map<String, QName> dtsInPackageNameToQNameMap = Maps.newHashMap();
        Set<String> duplicateDtNamesInPackage = Sets.newHashSet();
        // Keys the map by local name and keeps the first QName seen; any name seen twice goes into
        // the duplicate set, which later forces that name to fail.
        for (QName dtInPackage : dtsInPackage) {
            String dtName = dtInPackage.getLocalPart();
            if (dtsInPackageNameToQNameMap.containsKey(dtName)) {
                duplicateDtNamesInPackage.add(dtName);
            } else {
                dtsInPackageNameToQNameMap.put(dtName, dtInPackage);
            }

        }

        ExtendedTypeService
                ts =
                (ExtendedTypeService) ServiceLocator.getService(sc, "extended-type-service");

        // A name repeated in the package is always unresolved. Otherwise the target system is
        // queried even when the package matched, so the two answers can be compared.
        for (QName referencedTypeWithWildcardNamespace : referencedTypesWithWildcardNamespaces) {
            String referencedTypeName = referencedTypeWithWildcardNamespace.getLocalPart();
            if (duplicateDtNamesInPackage.contains(referencedTypeName)) {
                throw new UnresolvedReferenceException(Type.DATATYPE, referencedTypeWithWildcardNamespace,
                        typesInExprsCtx);
            }
            QName referencedTypeWithResolvedNamespace = dtsInPackageNameToQNameMap.get(referencedTypeName);
            // Empty when the target system has no type of that name; a failed lookup throws
            // instead.
            Optional<QName>
                    resolvedQNameFromTargetSystem =
                    getResolvedWildcardQNameOrThrowUnresolvedReferenceException(ts,
                            referencedTypeWithWildcardNamespace, typesInExprsCtx);

            // Example: the package has {urn:a}Order and the target has {urn:b}Order, so the
            // mismatch throws; if the target has none, {urn:a}Order is used.
            if (referencedTypeWithResolvedNamespace != null) {
                // datatype is in package
                if (resolvedQNameFromTargetSystem.isPresent()) {
                    if (!resolvedQNameFromTargetSystem.get().equals(referencedTypeWithResolvedNamespace)) {
                        throw new UnresolvedReferenceException(Type.DATATYPE, referencedTypeWithWildcardNamespace,
                                typesInExprsCtx);
                    }
                }
                referencedTypes.add(referencedTypeWithResolvedNamespace);
            } else {
                // datatype is not in the package
                if (resolvedQNameFromTargetSystem.isPresent()) {
                    // A type found only on the target system is used; if it is found neither in
                    // the package nor on the target, the reference is unresolved.
                    referencedTypes.add(resolvedQNameFromTargetSystem.get());
                } else {
                    throw new UnresolvedReferenceException(Type.DATATYPE, referencedTypeWithWildcardNamespace,
                            typesInExprsCtx);
                }
            }
        }
    }

    // Maps a lookup by wildcard QName to the type's real qualified name, and turns any exception
    // from the type service into an unresolved-reference error.
    private static Optional<QName> getResolvedWildcardQNameOrThrowUnresolvedReferenceException(
            ExtendedTypeService ts, QName wildcardQName,
            ReferenceContext refCtx) throws UnresolvedReferenceException {
        try {
            Datatype dt = ts.getTypeByQualifiedName(wildcardQName);

            if (dt == null) {
                return Optional.empty();
            } else {
                return Optional.of(dt.getQualifiedName());
            }
        } catch (Exception ex) {
            throw new UnresolvedReferenceException(Type.DATATYPE, wildcardQName, refCtx);
        }
    }

    // Shows the model together with the id and uuid pairs and the role map; isPublished and
    // typeQNames are not printed.
    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("pm", pm)
                .append("folderId", folderId)
                .append("folderUuid", folderUuid)
                .append("modelDashboardPageId", modelDashboardPageId)
                .append("modelDashboardPageUuid", modelDashboardPageUuid)
                .append("processDashboardPageId", processDashboardPageId)
                .append("processDashboardPageUuid", processDashboardPageUuid)
                .append("roleMap", roleMap)
                .toString();
    }

}

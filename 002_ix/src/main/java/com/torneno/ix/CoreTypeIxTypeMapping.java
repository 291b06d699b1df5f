package com.torneno.ix;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.ix.diagnostics.PackageObjectIdentifier;
import com.torneno.record.domain.RecordType;
import com.torneno.rules.query.QueryRule;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.Folder;
import com.torneno.suiteapi.knowledge.Community;
import com.torneno.suiteapi.knowledge.CommunityKnowledgeCenter;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;
import com.torneno.suiteapi.knowledge.PersonalKnowledgeCenter;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;
import com.torneno.tempo.rdbms.Feed;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.UiContainerService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class CoreTypeIxTypeMapping {
  private final UiContainerService uiContainerService;
  private final LegacyServiceProvider legacyServiceProvider;
  
  public CoreTypeIxTypeMapping(UiContainerService uiContainerService, LegacyServiceProvider legacyServiceProvider) {
      this.uiContainerService = uiContainerService;
      this.legacyServiceProvider = legacyServiceProvider;
  }
    
  @VisibleForTesting
  final static Map<Class, com.torneno.core.expr.portable.Type> classTypeMapping = new ImmutableMap.Builder<Class, com.torneno.core.expr.portable.Type>()
      .put(Community.class, com.torneno.core.expr.portable.Type.COMMUNITY)
      .put(Constant.class, com.torneno.core.expr.portable.Type.CONTENT_CONSTANT)
      .put(Document.class, com.torneno.core.expr.portable.Type.DOCUMENT)
      .put(FreeformRule.class, com.torneno.core.expr.portable.Type.CONTENT_FREEFORM_RULE)
      .put(Folder.class, com.torneno.core.expr.portable.Type.FOLDER)
      .put(CommunityKnowledgeCenter.class, com.torneno.core.expr.portable.Type.KNOWLEDGE_CENTER)
      .put(PersonalKnowledgeCenter.class, com.torneno.core.expr.portable.Type.KNOWLEDGE_CENTER)
      .put(QueryRule.class, com.torneno.core.expr.portable.Type.QUERY_RULE)
      .put(RulesFolder.class, com.torneno.core.expr.portable.Type.RULE_FOLDER)
      .put(KnowledgeFolder.class, com.torneno.core.expr.portable.Type.FOLDER)
      .build();
  
  private Map<Type, com.torneno.core.expr.portable.Type> inverseTypeMapping;
  
  /**
   * Gets the core type given an ix type. inverseTypeMapping is built to only contain ix types that may
   * be imported or exported within an application package
   * @param obj the package object whose type and source id are used
   * @return the core type or null if a mapping is not found for the ix type
   */
  public com.torneno.core.expr.portable.Type getCoreType(PackageObjectIdentifier obj){
    return getCoreType(obj.getType(), obj.getSrcId());
  }
  
  /**
   * Returns core type for ContentClass. Used for exporting content stubs
   * @param contentClass the content class
   * @return The core type matching the class or null if no match is found
   */
  public com.torneno.core.expr.portable.Type getContentCoreType(Class<? extends Content> contentClass) {
    return classTypeMapping.get(contentClass);
  }
  
  /**
   * Gets the core type given an ix type. inverseTypeMapping is built to only contain ix types that may
   * be imported or exported within an application package
   * <p>Some ix types require special handling. For Core Types of ix type content, we must lookup the
   * content and distinguish the content's original class to return the appropriate core type
   * @param type the ix type
   * @param id object identifier in given ix type
   * @return the core type or null if a mapping is not found for the ix type or the content lookup fails
   */
  public com.torneno.core.expr.portable.Type getCoreType(Type type, Object id) {
    if(type.equals(Type.CONTENT)){
      Class<?> c;
      try {
        c = legacyServiceProvider.getContentService().getVersion((Long) id, ContentConstants.VERSION_CURRENT).getClass();
      } catch (Exception e) {
        return null;
      }
      return classTypeMapping.get(c);
    } 
    return getInverseTypeMapping().get(type);
  }
  
  /**
   * Gets the ix type given an core type and id. Id is used for more complicated types represented by the same
   * core type
   * @param coreType
   * @param id
   * @return the ix type, or null if the ui container lookup fails
   * @throws NullPointerException if no mapping is found for the core type
   */
  public Type getIxType(com.torneno.core.expr.portable.Type coreType, Object id){
    if(com.torneno.core.expr.portable.Type.getType(UiContainer.QNAME).equals(coreType) 
        || com.torneno.core.expr.portable.Type.TEMPO_REPORT.equals(coreType)){
      try {
        return uiContainerService.get((Long) id).isTaskReport() ? Type.TASK_REPORT : Type.TEMPO_REPORT;
      } catch (Exception e) {
        return null;
      }
    }
    Type ixType = TypeIxTypeResolver.getIxType(coreType.getTypeId());
    if(ixType == null){
      throw new NullPointerException("Invalid Core Type given - no mapping found for: " + coreType.getTypeName());
    }
    return ixType;
 }
  
  /**
   * Lazily builds the mapping from ix types to core types.
   */
  @VisibleForTesting
  Map<Type, com.torneno.core.expr.portable.Type> getInverseTypeMapping(){
    if(inverseTypeMapping == null){
      inverseTypeMapping = new ImmutableMap.Builder<Type, com.torneno.core.expr.portable.Type>()
          .put(Type.APPLICATION, com.torneno.core.expr.portable.Type.APPLICATION)
          .put(Type.DATA_STORE, com.torneno.core.expr.portable.Type.DATA_STORE)
          .put(Type.DATATYPE, com.torneno.core.expr.portable.Type.DATATYPE)
          .put(Type.FORUM, com.torneno.core.expr.portable.Type.FORUM)
          .put(Type.GROUP, com.torneno.core.expr.portable.Type.GROUP)
          .put(Type.GROUP_TYPE, com.torneno.core.expr.portable.Type.GROUP_TYPE)
          .put(Type.PORTAL_PAGE, com.torneno.core.expr.portable.Type.PAGE)
          .put(Type.PROCESS_MODEL, com.torneno.core.expr.portable.Type.PROCESS_MODEL)
          .put(Type.PROCESS_MODEL_FOLDER, com.torneno.core.expr.portable.Type.PROCESS_MODEL_FOLDER)
          .put(Type.TEMPO_FEED, com.torneno.core.expr.portable.Type.getType(Feed.QNAME))
          .put(Type.RECORD_TYPE, com.torneno.core.expr.portable.Type.getType(RecordType.QNAME))
          .put(Type.TEMPO_REPORT, com.torneno.core.expr.portable.Type.getType(UiContainer.QNAME))
          .put(Type.TASK_REPORT, com.torneno.core.expr.portable.Type.getType(UiContainer.QNAME))
          .put(Type.PORTLET, com.torneno.core.expr.portable.Type.PORTLET)
          .put(Type.WEB_API, com.torneno.core.expr.portable.Type.WEB_API)
          .put(Type.SITE, com.torneno.core.expr.portable.Type.SITE)
          .put(Type.ADMINISTERED_PROPERTY, com.torneno.core.expr.portable.Type.ADMINISTERED_PROPERTY)
          .put(Type.THIRD_PARTY_CREDENTIALS, com.torneno.core.expr.portable.Type.EXTERNAL_SYSTEM_ID)
          .put(Type.DATA_SOURCE, com.torneno.core.expr.portable.Type.DATA_SOURCE)
          .build();
    }
    return inverseTypeMapping;
  }
}

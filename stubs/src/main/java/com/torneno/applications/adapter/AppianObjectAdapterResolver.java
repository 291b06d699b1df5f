/* Stand-in for the server platform (not part of ix): picks the adapter that looks up objects of a type (content,
 * groups, group types, tempo feeds, process models, process model folders, datatypes, data sources, Tempo reports, web
 * APIs, sites, record types). */
package com.torneno.applications.adapter;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.content.ContentType;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.record.domain.RecordType;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.services.ServiceContext;
import com.torneno.sites.SiteTemplate;
import com.torneno.sites.backend.SiteTemplateService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessModelFolder;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.rdbms.Feed;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.type.AppianTypeLong;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.TempoReportService;
import com.torneno.webapi.WebApi;
import com.torneno.webapi.WebApiService;

import java.util.Arrays;

public final class AppianObjectAdapterResolver {
  private AppianObjectAdapterResolver() {
  }

  public static Class<? extends AppianObjectAdapter<?>> getAdapterClass(Long type, TypeService ts) {
    if (ContentType.getContentDatatypeIds().contains(type)) {
      return ContentAdapter.class;
    } else if (AppianTypeLong.GROUP.equals(type)) {
      return GroupAdapter.class;
    } else if (AppianTypeLong.GROUP_TYPE.equals(type)) {
      return GroupTypeAdapter.class;
    } else if (AppianTypeLong.TEMPO_FEED.equals(type)) {
      return FeedAdapter.class;
    } else if (AppianTypeLong.PROCESS_MODEL.equals(type)) {
      return ProcessModelAdapter.class;
    } else if (AppianTypeLong.PROCESS_MODEL_FOLDER.equals(type)) {
      return ProcessModelFolderAdapter.class;
    } else if (AppianTypeLong.DATATYPE.equals(type)) {
      return DatatypeAdapter.class;
    } else if (AppianTypeLong.DATA_SOURCE.equals(type)) {
      return DataSourceAdapter.class;
    } else if (AppianTypeLong.TEMPO_REPORT.equals(type)) {
      return TempoReportAdapter.class;
    } else if (AppianTypeLong.WEB_API.equals(type)) {
      return WebApiAdapter.class;
    } else if (AppianTypeLong.SITE.equals(type)) {
      return SiteAdapter.class;
    } else if (AppianTypeLong.RECORD_TYPE_ID.equals(type)) {
      return RecordTypeAdapter.class;
    }
    throw new IllegalArgumentException("No application object adapter for type " + type);
  }

  public static AppianObjectAdapter<?> newInstance(Class<? extends AppianObjectAdapter<?>> adapterClass, ServiceContext sc, Long[] types) {
    try {
      return adapterClass.getConstructor(ServiceContext.class, Long[].class).newInstance(sc, types);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Asked for the content item type, the base type of all content, it answers for every kind of content. */
  public static class ContentAdapter extends AppianObjectAdapter<Content> {
    public ContentAdapter(ServiceContext sc, Long[] types) {
      super(sc, Arrays.asList(types).contains(AppianTypeLong.CONTENT_ITEM) ? ContentType.getContentDatatypeIds().toArray(new Long[0]) : types);
    }

    @Override
    protected Content load(Long id) throws Exception {
      return ServiceLocator.getContentService(sc).getVersion(id, ContentConstants.VERSION_CURRENT);
    }

    @Override
    protected Long getType(Content content) {
      return ContentType.getDatatypeId(content);
    }

    @Override
    protected String getName(Content content) {
      return content.getName();
    }
  }

  public static class GroupAdapter extends AppianObjectAdapter<Group> {
    public GroupAdapter(ServiceContext sc, Long[] types) {
      super(sc, types);
    }

    @Override
    protected Group load(Long id) throws Exception {
      return ServiceLocator.getGroupService(sc).getGroup(id);
    }

    @Override
    protected Long getType(Group group) {
      return AppianTypeLong.GROUP;
    }

    @Override
    protected String getName(Group group) {
      return group.getGroupName();
    }
  }

  public static class GroupTypeAdapter extends AppianObjectAdapter<GroupType> {
    public GroupTypeAdapter(ServiceContext sc, Long[] types) {
      super(sc, types);
    }

    @Override
    protected GroupType load(Long id) throws Exception {
      return ServiceLocator.getGroupTypeService(sc).getGroupType(id);
    }

    @Override
    protected Long getType(GroupType groupType) {
      return AppianTypeLong.GROUP_TYPE;
    }

    @Override
    protected String getName(GroupType groupType) {
      return groupType.getGroupTypeName();
    }
  }

  public static class FeedAdapter extends AppianObjectAdapter<Feed> {
    public FeedAdapter(ServiceContext sc, Long[] types) {
      super(sc, types);
    }

    @Override
    protected Feed load(Long id) throws Exception {
      return ApplicationContextHolder.getBean(FeedService.class).getFeed(id);
    }

    @Override
    protected Long getType(Feed feed) {
      return AppianTypeLong.TEMPO_FEED;
    }

    @Override
    protected String getName(Feed feed) {
      return feed.getName();
    }
  }

  public static class ProcessModelAdapter extends AppianObjectAdapter<ProcessModel> {
    public ProcessModelAdapter(ServiceContext sc, Long[] types) {
      super(sc, types);
    }

    @Override
    protected ProcessModel load(Long id) throws Exception {
      return ServiceLocator.getProcessDesignService(sc).getProcessModel(id);
    }

    @Override
    protected Long getType(ProcessModel processModel) {
      return AppianTypeLong.PROCESS_MODEL;
    }

    @Override
    protected String getName(ProcessModel processModel) {
      return processModel.getName().get(sc.getLocale());
    }
  }

  public static class ProcessModelFolderAdapter extends AppianObjectAdapter<ProcessModelFolder> {
    public ProcessModelFolderAdapter(ServiceContext sc, Long[] types) {
      super(sc, types);
    }

    @Override
    protected ProcessModelFolder load(Long id) throws Exception {
      return ServiceLocator.getProcessDesignService(sc).getFolder(id);
    }

    @Override
    protected Long getType(ProcessModelFolder folder) {
      return AppianTypeLong.PROCESS_MODEL_FOLDER;
    }

    @Override
    protected String getName(ProcessModelFolder folder) {
      return folder.getName();
    }
  }

  public static class DatatypeAdapter extends AppianObjectAdapter<Datatype> {
    public DatatypeAdapter(ServiceContext sc, Long[] types) {
      super(sc, types);
    }

    @Override
    protected Datatype load(Long id) throws Exception {
      return ServiceLocator.getTypeService(sc).getType(id);
    }

    @Override
    protected Long getType(Datatype datatype) {
      return AppianTypeLong.DATATYPE;
    }

    @Override
    protected String getName(Datatype datatype) {
      return datatype.getName();
    }
  }

  public static class DataSourceAdapter extends AppianObjectAdapter<DataSourceInfo> {
    public DataSourceAdapter(ServiceContext sc, Long[] types) {
      super(sc, types);
    }

    @Override
    protected DataSourceInfo load(Long id) throws Exception {
      return ApplicationContextHolder.getBean(DataSourceService.class).get(id);
    }

    @Override
    protected Long getType(DataSourceInfo dataSource) {
      return AppianTypeLong.DATA_SOURCE;
    }

    @Override
    protected String getName(DataSourceInfo dataSource) {
      return dataSource.getName();
    }
  }

  public static class TempoReportAdapter extends AppianObjectAdapter<UiContainer> {
    public TempoReportAdapter(ServiceContext sc, Long[] types) {
      super(sc, types);
    }

    @Override
    protected UiContainer load(Long id) throws Exception {
      return ApplicationContextHolder.getBean(TempoReportService.class).get(id);
    }

    @Override
    protected Long getType(UiContainer report) {
      return AppianTypeLong.TEMPO_REPORT;
    }

    @Override
    protected String getName(UiContainer report) {
      return report.getName();
    }
  }

  public static class WebApiAdapter extends AppianObjectAdapter<WebApi> {
    public WebApiAdapter(ServiceContext sc, Long[] types) {
      super(sc, types);
    }

    @Override
    protected WebApi load(Long id) throws Exception {
      return ApplicationContextHolder.getBean(WebApiService.class).get(id);
    }

    @Override
    protected Long getType(WebApi webApi) {
      return AppianTypeLong.WEB_API;
    }

    @Override
    protected String getName(WebApi webApi) {
      return webApi.getName();
    }
  }

  public static class SiteAdapter extends AppianObjectAdapter<SiteTemplate> {
    public SiteAdapter(ServiceContext sc, Long[] types) {
      super(sc, types);
    }

    @Override
    protected SiteTemplate load(Long id) throws Exception {
      return ApplicationContextHolder.getBean(SiteTemplateService.class).get(id);
    }

    @Override
    protected Long getType(SiteTemplate site) {
      return AppianTypeLong.SITE;
    }

    @Override
    protected String getName(SiteTemplate site) {
      return site.getName();
    }
  }

  public static class RecordTypeAdapter extends AppianObjectAdapter<RecordType> {
    public RecordTypeAdapter(ServiceContext sc, Long[] types) {
      super(sc, types);
    }

    @Override
    protected RecordType load(Long id) throws Exception {
      return ApplicationContextHolder.getBean(RecordTypeService.class).get(id, RecordTypeDao.View.Full);
    }

    @Override
    protected Long getType(RecordType recordType) {
      return AppianTypeLong.RECORD_TYPE_ID;
    }

    @Override
    protected String getName(RecordType recordType) {
      return recordType.getName();
    }
  }
}

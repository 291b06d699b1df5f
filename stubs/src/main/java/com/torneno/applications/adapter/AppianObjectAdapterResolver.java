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
import java.util.function.Function;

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

  /** The adapter of the objects of one type, each loaded by its id from the service that holds them. */
  private abstract static class OneTypeAdapter<T> extends AppianObjectAdapter<T> {
    interface Loader<T> {
      T load(Long id) throws Exception;
    }

    private final Long type;
    private final Loader<T> loader;
    private final Function<T, String> name;

    OneTypeAdapter(ServiceContext sc, Long[] types, Long type, Loader<T> loader, Function<T, String> name) {
      super(sc, types);
      this.type = type;
      this.loader = loader;
      this.name = name;
    }

    @Override
    protected T load(Long id) throws Exception {
      return loader.load(id);
    }

    @Override
    protected Long getType(T object) {
      return type;
    }

    @Override
    protected String getName(T object) {
      return name.apply(object);
    }
  }

  public static class GroupAdapter extends OneTypeAdapter<Group> {
    public GroupAdapter(ServiceContext sc, Long[] types) {
      super(sc, types, AppianTypeLong.GROUP, id -> ServiceLocator.getGroupService(sc).getGroup(id),
          Group::getGroupName);
    }
  }

  public static class GroupTypeAdapter extends OneTypeAdapter<GroupType> {
    public GroupTypeAdapter(ServiceContext sc, Long[] types) {
      super(sc, types, AppianTypeLong.GROUP_TYPE, id -> ServiceLocator.getGroupTypeService(sc).getGroupType(id),
          GroupType::getGroupTypeName);
    }
  }

  public static class FeedAdapter extends OneTypeAdapter<Feed> {
    public FeedAdapter(ServiceContext sc, Long[] types) {
      super(sc, types, AppianTypeLong.TEMPO_FEED, id -> ApplicationContextHolder.getBean(FeedService.class).getFeed(id),
          Feed::getName);
    }
  }

  public static class ProcessModelAdapter extends OneTypeAdapter<ProcessModel> {
    public ProcessModelAdapter(ServiceContext sc, Long[] types) {
      super(sc, types, AppianTypeLong.PROCESS_MODEL, id -> ServiceLocator.getProcessDesignService(sc).getProcessModel(id),
          processModel -> processModel.getName().get(sc.getLocale()));
    }
  }

  public static class ProcessModelFolderAdapter extends OneTypeAdapter<ProcessModelFolder> {
    public ProcessModelFolderAdapter(ServiceContext sc, Long[] types) {
      super(sc, types, AppianTypeLong.PROCESS_MODEL_FOLDER, id -> ServiceLocator.getProcessDesignService(sc).getFolder(id),
          ProcessModelFolder::getName);
    }
  }

  public static class DatatypeAdapter extends OneTypeAdapter<Datatype> {
    public DatatypeAdapter(ServiceContext sc, Long[] types) {
      super(sc, types, AppianTypeLong.DATATYPE, id -> ServiceLocator.getTypeService(sc).getType(id),
          Datatype::getName);
    }
  }

  public static class DataSourceAdapter extends OneTypeAdapter<DataSourceInfo> {
    public DataSourceAdapter(ServiceContext sc, Long[] types) {
      super(sc, types, AppianTypeLong.DATA_SOURCE, id -> ApplicationContextHolder.getBean(DataSourceService.class).get(id),
          DataSourceInfo::getName);
    }
  }

  public static class TempoReportAdapter extends OneTypeAdapter<UiContainer> {
    public TempoReportAdapter(ServiceContext sc, Long[] types) {
      super(sc, types, AppianTypeLong.TEMPO_REPORT, id -> ApplicationContextHolder.getBean(TempoReportService.class).get(id),
          UiContainer::getName);
    }
  }

  public static class WebApiAdapter extends OneTypeAdapter<WebApi> {
    public WebApiAdapter(ServiceContext sc, Long[] types) {
      super(sc, types, AppianTypeLong.WEB_API, id -> ApplicationContextHolder.getBean(WebApiService.class).get(id),
          WebApi::getName);
    }
  }

  public static class SiteAdapter extends OneTypeAdapter<SiteTemplate> {
    public SiteAdapter(ServiceContext sc, Long[] types) {
      super(sc, types, AppianTypeLong.SITE, id -> ApplicationContextHolder.getBean(SiteTemplateService.class).get(id),
          SiteTemplate::getName);
    }
  }

  public static class RecordTypeAdapter extends OneTypeAdapter<RecordType> {
    public RecordTypeAdapter(ServiceContext sc, Long[] types) {
      super(sc, types, AppianTypeLong.RECORD_TYPE_ID, id -> ApplicationContextHolder.getBean(RecordTypeService.class).get(id, RecordTypeDao.View.Full),
          RecordType::getName);
    }
  }
}

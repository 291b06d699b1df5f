/* Stand-in for the server platform (not part of ix): picks the adapter that looks up objects of a type (content,
 * groups, group types, tempo feeds, process models, process model folders, datatypes). */
package com.torneno.applications.adapter;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.content.ContentType;
import com.torneno.services.ServiceContext;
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

  public static class ContentAdapter extends AppianObjectAdapter<Content> {
    public ContentAdapter(ServiceContext sc, Long[] types) {
      super(sc, types);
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
}

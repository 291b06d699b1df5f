/*
 * Feeds group types into impact-analysis replication. It either pages through all tracked group
 * types by bookmark or fetches a requested set after resolving its uuids to bound ids. Unlike the
 * group loader, there is no strategy switch and no filtering of pages, so every page is returned
 * as loaded. Lookups by reference go through the binding facade and then fetch by id in batches of
 * LOADING_BATCH_SIZE.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.torneno.ag.ExtendedGroupService;
import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.personalization.GroupTypeService;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class GroupTypeLoader extends LoaderBase<Long, GroupType, Long> implements Loader<Long, GroupType, Long> {
  private final ExtendedGroupService extendedGroupService;
  private final GroupTypeService groupTypeService;
  private final BinderFacade binderFacade;

  static final int LOADING_BATCH_SIZE = 1000;

  /**
   * A single immutable set, so getAllSupportedTypes returns the same instance on each call.
   */
  private static final Set<Long> ALL_SUPPORTED_TYPES = ImmutableSet.of(AppianTypeLong.GROUP_TYPE);

  public GroupTypeLoader(ExtendedGroupService extendedGroupService, GroupTypeService groupTypeService, BinderFacade binderFacade) {
    this.extendedGroupService = Preconditions.checkNotNull(extendedGroupService, "extendedGroupService");
    this.groupTypeService = Preconditions.checkNotNull(groupTypeService, "groupTypeService");
    this.binderFacade = Preconditions.checkNotNull(binderFacade, "binderFacade");
  }

  @Override
  public boolean supports(Object type) {
    return AppianTypeLong.GROUP_TYPE.equals(type);
  }

  @Override
  public Set<Long> getAllSupportedTypes() {
    return ALL_SUPPORTED_TYPES;
  }

  @Override
  public Long getType() {
    return AppianTypeLong.GROUP_TYPE;
  }

  @Override
  public int getLoadingBatchSize() {
    return LOADING_BATCH_SIZE;
  }

  @Override
  public Iterator<GroupType> getAll() {
    return new PagedIteratorOverAllGroupTypes(extendedGroupService, getLoadingBatchSize());
  }

  @Override
  public Iterator<GroupType> get(Set<TypedRef<Long, Long>> refs) {
    if (refs.isEmpty()) {
      return Iterators.emptyIterator();
    }

    // Refs are turned into uuids and resolved to group type ids through the binding facade; an
    // empty map means nothing is bound and nothing is fetched.
    Map<String, Long> uuidToIdMap = binderFacade.getBindingsForUuids(Type.GROUP_TYPE, toUuidsList(refs));

    if(uuidToIdMap.isEmpty()) {
      return Iterators.emptyIterator();
    }

    // Only the ids are kept, since both load forms below fetch by id; the uuids are not needed
    // after binding.
    List<Long> ids = Lists.newArrayList(uuidToIdMap.values());
    
    return new PagedIteratorOverGroupTypesById(groupTypeService, getLoadingBatchSize(), ids);
  }

  @Override
  public TypedRef<Long, Long> getTypedRef(GroupType value) {
    // Builds the ref from the group type's own uuid, with null in the middle position, the same
    // shape the group loader uses.
    return new TypedRefImpl<Long, Long>(AppianTypeLong.GROUP_TYPE, null, value.getUuid());
  }

  /**
   * Pages through tracked group types with getTrackedGroupTypes, one bookmark at a time, with no
   * per-page filtering.
   */
  private static class PagedIteratorOverAllGroupTypes extends LoadingPagedIteratorOverAll<GroupType>{
    private final ExtendedGroupService gs;

    public PagedIteratorOverAllGroupTypes(ExtendedGroupService gs,
        int batchSize) {
      super(batchSize);
      this.gs = Objects.requireNonNull(gs);
    }

    @Override
    protected ResultPageWithBookmark loadPage(IdBookmark bookmark, int batchSize) {
      return gs.getTrackedGroupTypes(bookmark, batchSize);
    }

    @Override
    protected String getItemName() {
      return "group type";
    }
    
  }
  
  private static class PagedIteratorOverGroupTypesById extends LoadingPagedIterator<GroupType, Long> implements PageIterator<GroupType>{
    private final GroupTypeService groupTypeService;

    public PagedIteratorOverGroupTypesById(GroupTypeService groupTypeService,
        int batchSize,
        List<Long> ids) {
      super(batchSize, ids);
      this.groupTypeService = Objects.requireNonNull(groupTypeService);
    }

    @Override
    protected List<GroupType> load(List<Long> ids) throws AppianException {
      // Converts the id list to an array for getGroupTypes and returns the results as a fixed-size
      // list view.
      Long[] idsArr = ids.toArray(new Long[ids.size()]);
      GroupType[] results = groupTypeService.getGroupTypes(idsArr);
      return Arrays.asList(results);
    }

    @Override
    protected List<GroupType> load(Long id) throws AppianException {
      // Converts InvalidGroupTypeException into ObjectNotFoundException, carrying the id, the
      // cause and the original error code, so an unknown id surfaces as a missing object.
      try {
        return Lists.newArrayList(groupTypeService.getGroupType(id));
      } catch (InvalidGroupTypeException e) {
        throw new ObjectNotFoundException(id, e, e.getErrorCode());
      }
    }

    @Override
    protected String getItemName() {
      return "group type";
    }
    
  }
}

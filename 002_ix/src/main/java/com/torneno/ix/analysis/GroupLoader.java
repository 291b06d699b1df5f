/*
 * Feeds groups, each with its direct references, into impact-analysis replication. It works in one
 * of two modes: it walks every tracked group through bookmarked pages, or it resolves a set of
 * group uuids to bound ids and fetches them in batches. getAll picks the mode from
 * GroupsIndexingStrategyHandler; when non-designer objects are not indexed, only groups named by
 * applications are loaded. Both paged iterators pass each loaded page through
 * removeGroupsWithTooManyMembers, so null entries and over-limit groups never reach the caller.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.GroupAndDirectReferences;
import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.ix.Type;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GroupLoader extends LoaderBase<Long, GroupAndDirectReferences, Long> implements Loader<Long, GroupAndDirectReferences, Long> {
  private static final Logger LOG = Logger.getLogger(GroupLoader.class);

  /**
   * Page size used by both iterators and reported through getLoadingBatchSize.
   */
  protected static final int LOADING_BATCH_SIZE = 1000;

  private final ExtendedGroupService extendedGroupService;
  private final BinderFacade binderFacade;
  private final ApplicationService appService;

  public GroupLoader(
      ExtendedGroupService extendedGroupService,
      BinderFacade binderFacade,
      ApplicationService appService) {
    this.extendedGroupService = Preconditions.checkNotNull(extendedGroupService);
    this.binderFacade = Preconditions.checkNotNull(binderFacade);
    this.appService = Preconditions.checkNotNull(appService);
  }

  @Override
  public boolean supports(Object type) {
    return AppianTypeLong.GROUP.equals(type);
  }

  @Override
  public Set<Long> getAllSupportedTypes() {
    return ImmutableSet.of(AppianTypeLong.GROUP);
  }

  @Override
  public Long getType() {
    return AppianTypeLong.GROUP;
  }

  @Override
  public int getLoadingBatchSize() {
    return LOADING_BATCH_SIZE;
  }

  @Override
  public Iterator<GroupAndDirectReferences> getAll() {
    // The strategy is consulted on every getAll call; the designer-only branch builds its whole
    // uuid set from all applications before any group is fetched.
    if(GroupsIndexingStrategyHandler.INSTANCE.shouldIndexNonDesignerObjects()) {
      return new PagedIteratorOverAllGroupsAndDirectReferences(extendedGroupService, LOADING_BATCH_SIZE);
    } else {
      return getGroupsAndDirectReferences(getDesignerGroupUuids());
    }
  }

  /**
   * Collects the group uuids recorded in each application the paging call returns; the set merges
   * duplicates, so two applications that both list group g1 yield a single g1.
   */
  private ImmutableSet<String> getDesignerGroupUuids() {
    ResultPage rp = appService.getApplicationsPaging(0, -1, ContentConstants.COLUMN_ID,
        Constants.SORT_ORDER_ASCENDING, true);
    ImmutableSet.Builder<String> associatedGroupUuids=  ImmutableSet.builder();
    for(Application app : (Application[]) rp.getResults()) {
      associatedGroupUuids.addAll(app.getObjectsByType(Type.GROUP));
    }
    return associatedGroupUuids.build();
  }

  @Override
  public Iterator<GroupAndDirectReferences> get(Set<TypedRef<Long, Long>> refs) {
    if (refs.isEmpty()) {
      return Iterators.emptyIterator();
    }

    return getGroupsAndDirectReferences(Arrays.asList(toUuidsArray(refs)));
  }

  private Iterator<GroupAndDirectReferences> getGroupsAndDirectReferences(
      Collection<String> uuids) {
    // Each bound uuid is paired with its id, and both halves are used later: the uuid by the batch
    // load and the id by the single-entry load.
    Map<String, Long> uuidToIdMap = this.binderFacade.getBindingsForUuids(Type.GROUP, uuids);

    // If no requested uuid has a binding there is nothing to fetch, so an empty iterator is
    // returned.
    if (uuidToIdMap.isEmpty()) {
      return Iterators.emptyIterator();
    }

    // The entries are copied into a list, the form the paging iterator takes along with the batch
    // size.
    List<Map.Entry<String, Long>> entries = Lists.newArrayList(uuidToIdMap.entrySet());

    return new PagedIteratorOverGroupAndDirectReferences(extendedGroupService, LOADING_BATCH_SIZE,
        entries);
  }

  @Override
  public TypedRef<Long, Long> getTypedRef(GroupAndDirectReferences value) {
    // The ref carries the group type and the group's uuid, with null in the middle position.
    return new TypedRefImpl<Long, Long>(AppianTypeLong.GROUP, null, value.getGroup().getUuid());
  }

  /**
   * Keeps only non-null groups whose direct reference count is within the limit; the limit is read
   * from ImpactAnalysisConfiguration once per page.
   */
  private static List<GroupAndDirectReferences> removeGroupsWithTooManyMembers(
      List<GroupAndDirectReferences> groupAndReferences) {
    ImpactAnalysisConfiguration iaConfiguration = ConfigurationFactory
        .getConfiguration(ImpactAnalysisConfiguration.class);
    int directPrecedentsLimit = iaConfiguration.getDirectPrecedentsLimit();
    Predicate<GroupAndDirectReferences> nullOrHasTooManyMembers = new Predicate<GroupAndDirectReferences>() {
      @Override
      public boolean apply(@Nullable GroupAndDirectReferences groupAndReferences) {
        if (groupAndReferences == null) {
          return true;
        }
        // Member groups and admin groups both count. With a limit of 500, a group with 300 member
        // groups and 250 admin groups has 550 and is dropped with a warning. A group with exactly
        // 500 is kept, because the test is strictly greater than.
        int directRefsCount = groupAndReferences.getMemberGroupIds().length
            + groupAndReferences.getAdminGroupIds().length;
        boolean hasTooManyMembers = directRefsCount > directPrecedentsLimit;
        // The warning is formatted only when WARN is enabled, with a US locale and the type, uuid,
        // limit and actual count as arguments.
        if (hasTooManyMembers && LOG.isEnabledFor(Level.WARN)) {
          LOG.warn(ErrorCode.IX_ANALYSIS_EXCEED_DIRECT_PRECEDENTS_LIMIT.getMessage(
              new LocaleFormatter(Locale.US),
              new Object[] {
                  IaType.GROUP.toString(),
                  groupAndReferences.getGroup().getUuid(),
                  directPrecedentsLimit,
                  directRefsCount
              }));
        }

        return hasTooManyMembers;
      }
    };
    // The predicate marks what to drop, so it is negated; the lazy filtered view is copied into a
    // new list.
    return Lists.newArrayList(Iterables.filter(groupAndReferences,
        Predicates.not(nullOrHasTooManyMembers)));
  }

  /**
   * Fetches tracked groups a page at a time by bookmark through getTrackedGroups, then filters
   * each page.
   */
  private static class PagedIteratorOverAllGroupsAndDirectReferences extends LoadingPagedIteratorOverAll<GroupAndDirectReferences> {
    private final ExtendedGroupService eGroupService;

    public PagedIteratorOverAllGroupsAndDirectReferences(
        ExtendedGroupService eGroupService,
        int batchSize) {
      super(batchSize);
      this.eGroupService = Objects.requireNonNull(eGroupService);
    }

    @Override
    protected String getItemName() {
      return "group";
    }

    @Override
    protected ResultPageWithBookmark loadPage(IdBookmark bookmark, int batchSize) throws PrivilegeException {
      // A PrivilegeException from the service is declared and passed on to the base iterator.
      return this.eGroupService.getTrackedGroups(bookmark, batchSize);
    }

    @Override
    protected List<GroupAndDirectReferences> afterPageLoad(List<GroupAndDirectReferences> results) {
      return removeGroupsWithTooManyMembers(results);
    }

  }

  private static class PagedIteratorOverGroupAndDirectReferences extends
      LoadingPagedIterator<GroupAndDirectReferences, Map.Entry<String, Long>> implements
      PageIterator<GroupAndDirectReferences> {

    private final ExtendedGroupService eGroupService;

    public PagedIteratorOverGroupAndDirectReferences(ExtendedGroupService eGroupService,
        int batchSize,
        List<Map.Entry<String, Long>> entries) {
      super(batchSize, entries);
      this.eGroupService = Objects.requireNonNull(eGroupService);
    }

    @Override
    protected String getItemName() {
      return "group";
    }

    @Override
    protected List<GroupAndDirectReferences> load(List<Map.Entry<String, Long>> entries)
        throws AppianException {
      String[] uuids = getUuids(entries);
      // The batch form looks groups up by uuid (the entry keys), while the single-entry form below
      // uses the bound id.
      return Arrays.asList(eGroupService.getValidGroupsAndDirectReferencesForUuids(uuids));
    }

    @Override
    protected List<GroupAndDirectReferences> load(Map.Entry<String, Long> entry) throws AppianException {
      // Fetches by the bound id (the entry value) and wraps the result in a one-element mutable
      // list.
      return Lists.newArrayList(eGroupService.getGroupAndDirectReferences(entry.getValue()));
    }

    @Override
    protected List<GroupAndDirectReferences> afterPageLoad(List<GroupAndDirectReferences> results) {
      return removeGroupsWithTooManyMembers(results);
    }

    /**
     * Extracts the uuids in entry order, so uuids[i] is the key of entries.get(i).
     */
    private String[] getUuids(List<Map.Entry<String, Long>> entries) {
      String[] uuids = new String[entries.size()];
      for (int i = 0; i < entries.size(); i++) {
        uuids[i] = entries.get(i).getKey();
      }
      return uuids;
    }

  }
}

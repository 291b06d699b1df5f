/*
 * Loads content items for replication and hands them out as ContentData, either every tracked item
 * page by page or only the items whose uuids are requested. Each path produces pages of Content
 * from a PageIterator, and ContentDataIterator turns each page into ContentData through the
 * content service. When the indexing strategy leaves out non-designer objects, pages pass through
 * selectObjectsToPersist. There, applications and ordinary content are kept, content an
 * application is associated with is added, and collaboration content met directly is kept only on
 * the by-uuid path and only when an application depends on it.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.torneno.common.paging.AbstractPagedIterator;
import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.content.ContentData;
import com.torneno.content.ContentType;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.Type;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectDependencies;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

public class ContentLoader extends LoaderBase<Long, ContentData,Long> implements
Loader<Long,ContentData,Long> {
  private static final Logger LOG = Logger.getLogger(ContentLoader.class);

  /**
   * Page size used by both paging iterators and by selectCollabContentByUuids.
   */
  @VisibleForTesting
  static final int LOADING_BATCH_SIZE = 1000;

  private final ExtendedContentService cs;
  private final BinderFacade binderFacade;
  private final ObjectRelationshipsService ors;

  /**
   * The ten type ids reported by getAllSupportedTypes; supports answers from
   * ContentType.getContentDatatypeIds instead.
   */
  private final ImmutableSet<Long> SUPPORTED_TYPES =
      ImmutableSet.of(AppianTypeLong.CONTENT_CONSTANT, AppianTypeLong.CONTENT_FREEFORM_RULE,
          AppianTypeLong.QUERY_RULE, AppianTypeLong.DATA_STORE, AppianTypeLong.APPLICATION,
          AppianTypeLong.RULE_FOLDER, AppianTypeLong.DOCUMENT, AppianTypeLong.COMMUNITY,
          AppianTypeLong.KNOWLEDGE_CENTER, AppianTypeLong.FOLDER);

  public ContentLoader(ExtendedContentService cs, BinderFacade binderFacade, ObjectRelationshipsService ors) {
    this.cs = Objects.requireNonNull(cs);
    this.binderFacade = Objects.requireNonNull(binderFacade);
    this.ors = Objects.requireNonNull(ors);
  }

  @Override
  public Long getType() {
    return AppianTypeLong.CONTENT_ITEM;
  }

  @Override
  public boolean supports(Object type) {
    return ContentType.getContentDatatypeIds().contains(type);
  }

  @Override
  public Set<Long> getAllSupportedTypes() {
    return SUPPORTED_TYPES;
  }

  @Override
  public int getLoadingBatchSize() {
    return LOADING_BATCH_SIZE;
  }

  @Override
  public Iterator<ContentData> getAll() {
    // The strategy flag is read once here, so a full scan keeps the setting it started with.
    return new ContentDataIterator(cs,
        new PagedIteratorOverAllContent(cs, binderFacade, ors, getLoadingBatchSize(),
            CollabIndexingStrategyHandler.INSTANCE.shouldIndexNonDesignerObjects()));
  }

  @Override
  public Iterator<ContentData> get(Set<TypedRef<Long, Long>> ids) {
    if(ids.isEmpty()) {
      return Iterators.emptyIterator();
    }
    // Request refs are reduced to uuids and resolved to content ids; null entries in the returned
    // array are dropped, and if none remain no iterator over the service is built.
    String[] uniqueUuids = toUniqueUuidsArray(ids);
    Long[] contentIdsArr = (Long[]) cs.getIdsByUuid(uniqueUuids);
    List<Long> contentIds = toListWithoutNulls(contentIdsArr);
    if (contentIds.isEmpty()) {
      return Iterators.emptyIterator();
    }
    return new ContentDataIterator(cs,
        getIteratorById(ids, contentIds));
  }

  private PageIterator<Content> getIteratorById(Set<TypedRef<Long, Long>> ids, List<Long> contentIds) {
    // The filtered iterator is chosen only when non-designer objects are excluded and the
    // requested types include an application or a collaboration content type; a request holding
    // only constants loads unfiltered even when the strategy excludes non-designer objects.
    if(!shouldIndexDesignerOnly(toUniqueTypesSet(ids))) {
      return new PagedIteratorOverContentById(cs, getLoadingBatchSize(), contentIds);
    } else {
      if(LOG.isDebugEnabled()) {
        LOG.debug("Load only designer collab objects.");
      }
      return new PagedIteratorOverDesignerContentById(cs, binderFacade, ors,
          getLoadingBatchSize(), contentIds);
    }
  }

  private boolean shouldIndexDesignerOnly(ImmutableSet<Long> types) {
    return !CollabIndexingStrategyHandler.INSTANCE.shouldIndexNonDesignerObjects() && containsCollabContentOrApp(types);
  }

  @Override
  public TypedRef<Long,Long> getTypedRef(ContentData value) {
    // The ref's type is the content's datatype id and its uuid is the content uuid; the id part is
    // left null, so the ref names the item by uuid.
    Long dtId = ContentType.getDatatypeId(value.getContent());
    return (TypedRef<Long,Long>) new TypedRefImpl(dtId, null, value.getContent().getUuid());
  }

  /**
   * True as soon as any type is a key of the collaboration content mapping or is the application
   * type; false for an empty set.
   */
  private boolean containsCollabContentOrApp(ImmutableSet<Long> types) {
    for (Long l : types) {
      if (IaSink.COLLAB_CONTENT_TYPEID_IATYPE_MAPPING.containsKey(l) || AppianTypeLong.APPLICATION.equals(l)) {
        return true;
      }
    }
    return false;
  }

  @VisibleForTesting
  protected class PagedIteratorOverAllContent extends LoadingPagedIteratorOverAll<Content> {

    private final ExtendedContentService cs;
    private final BinderFacade binderFacade;
    private final ObjectRelationshipsService ors;
    private final boolean indexNonDesignerCollabContent;

    public PagedIteratorOverAllContent(
        ExtendedContentService cs, BinderFacade bf, ObjectRelationshipsService ors, int batchSize,
        boolean indexNonDesignerCollabContent) {
      super(batchSize);
      this.cs = Objects.requireNonNull(cs);
      this.binderFacade = Objects.requireNonNull(bf);
      this.ors = Objects.requireNonNull(ors);
      this.indexNonDesignerCollabContent = indexNonDesignerCollabContent;
    }

    @Override
    protected ResultPageWithBookmark loadPage(IdBookmark bookmark, int batchSize)
        throws AppianException {
      ResultPageWithBookmark rp;
      if (indexNonDesignerCollabContent) {
        rp = cs.getTrackedItemsAll(bookmark, batchSize);
      } else {
        rp = cs.getTrackedItemsFilterCollabContent(bookmark, batchSize);
        // The page length is taken before filtering because the available-items correction needs
        // both the old and the new size.
        int oldResultListSize = rp.getResults().length;
        // Passing true keeps collaboration content only when an application's associated objects
        // name it.
        List<Content> newResultList = selectObjectsToPersist(rp.getResults(), cs, binderFacade, ors, true);
        rp.setResults(newResultList.toArray(new Object[newResultList.size()]));
        rp.setAvailableItems(getAdjustedAvailableItems(newResultList.size(), oldResultListSize, rp.getAvailableItems()));
      }
      return rp;
    }

    @Override
    protected String getItemName() {
      return "content item";
    }

    @Override
    protected List<Content> afterPageLoad(List<Content> results) {
      // Freeform rule dependencies of the page are cached before the page is handed on.
      cacheRuleDependencies(results);
      return results;
    }

    /**
     * Subtracts the removed items from the remaining total; for example 5000 available with a page
     * of 1000 filtered to 600 gives 4600. When the total does not exceed the page length, as on a
     * last page, the filtered size is returned: 800 available, 800 loaded and 300 kept gives 300.
     */
    private long getAdjustedAvailableItems(int newResultListSize, int oldResultListSize, long availableItems) {
      if (availableItems > oldResultListSize) {
        return availableItems - oldResultListSize + newResultListSize;
      } else {
        return newResultListSize;
      }
    }
  }

  /**
   * Loads the current version of content by id in batches, with a single-id variant.
   */
  private static class PagedIteratorOverContentById extends LoadingPagedIterator<Content, Long> implements PageIterator<Content> {

    private final ExtendedContentService cs;

    public PagedIteratorOverContentById(ExtendedContentService cs, int batchSize, List<Long> contentIds) {
      super(batchSize, contentIds);
      this.cs = Objects.requireNonNull(cs);
    }

    @Override
    protected List<Content> load(List<Long> ids) throws AppianException {
      return Arrays.asList(getVersionListLatest(ids));
    }

    /**
     * A missing item surfaces as ObjectNotFoundException carrying the id and the original error
     * code.
     */
    @Override
    protected List<Content> load(Long id) throws AppianException {
      try {
        return Lists.newArrayList(cs.getVersion(id, ContentConstants.VERSION_CURRENT));
      } catch (InvalidContentException e) {
        throw new ObjectNotFoundException(id, e, e.getErrorCode());
      }
    }

    @Override
    protected String getItemName() {
      return "content item";
    }

    /**
     * Batch lookup of the current version of each id; the result array is cast to Content[].
     */
    protected Content[] getVersionListLatest(List<Long> ids) throws AppianException {
      Long[] idsArr = ids.toArray(new Long[ids.size()]);
      return (Content[]) cs.getVersionsList(idsArr, ContentConstants.VERSION_CURRENT, 255).getResults();
    }
  }
  /**
   * Same by-id loading, but each loaded batch or single item is filtered with
   * selectObjectsToPersist passing false, so collaboration content loaded directly is kept when
   * some application depends on it.
   */
  private class PagedIteratorOverDesignerContentById extends PagedIteratorOverContentById {
    private final ExtendedContentService cs;
    private final BinderFacade binderFacade;
    private final ObjectRelationshipsService ors;
    public PagedIteratorOverDesignerContentById(ExtendedContentService cs, BinderFacade binderFacade,
        ObjectRelationshipsService ors, int batchSize, List<Long> contentIds) {
      super(cs, batchSize, contentIds);
      this.cs = Objects.requireNonNull(cs);
      this.binderFacade = Objects.requireNonNull(binderFacade);
      this.ors = Objects.requireNonNull(ors);
    }

    @Override
    protected List<Content> load(List<Long> ids) throws AppianException {
      Content[] results = getVersionListLatest(ids);
      return selectObjectsToPersist(results, cs, binderFacade, ors, false);
    }

    @Override
    protected List<Content> load(Long id) throws AppianException {
      Content[] results;
      try {
        results = new Content[] {cs.getVersion(id, ContentConstants.VERSION_CURRENT)};
      } catch (InvalidContentException e) {
        throw new ObjectNotFoundException(id, e, e.getErrorCode());
      }
      return selectObjectsToPersist(results, cs, binderFacade, ors, false);
    }
  }

  /**
   * Adapts a Content page iterator into ContentData pages built by the content service.
   */
  private static class ContentDataIterator extends AbstractPagedIterator<ContentData> {
    private final ExtendedContentService cs;
    private final PageIterator<Content> contentIter;

    public ContentDataIterator(ExtendedContentService cs, PageIterator<Content> contentIter) {
      this.cs = cs;
      this.contentIter = contentIter;
    }

    @Override
    protected List<ContentData> nextPage() {
      // A non-empty Content page that builds to an empty ContentData list is skipped and the next
      // page is fetched, so callers see either a non-empty page or null.
      List<ContentData> results = nextPageInner();
      while (results != null && results.isEmpty()) {
        results = nextPageInner();
      }
      return results;
    }

    private List<ContentData> nextPageInner()   {
      List<Content> contentPage = contentIter.nextPage();
      // A null or empty Content page yields null, which ends the loop in nextPage.
      if (contentPage == null || contentPage.isEmpty()) {
        return null;
      } else {
        return cs.buildContentData(contentPage);
      }
    }
  }

  /**
   * Splits a page into applications, collaboration content and other content, keeping applications
   * and other content in input order. For each application, content uuids in its associated
   * objects that are not already among its recorded dependencies are collected and loaded
   * afterwards as collaboration content. Collaboration content met directly is keyed by uuid, so a
   * later duplicate replaces an earlier one. Unless indexCollabContentLoadedByAppRefOnly is set,
   * it is kept only when existsDependency reports true for it; a null or false answer drops it.
   */
  @VisibleForTesting
  protected List<Content> selectObjectsToPersist(
      Object[] contentToSelect, ExtendedContentService cs, BinderFacade binderFacade,
      ObjectRelationshipsService ors, boolean indexCollabContentLoadedByAppRefOnly) {
    List<Content> objectsToPersist = Lists.newArrayList();
    Set<String> associatedContentUuids = Sets.newHashSet();
    Map<String, Content> uuidsToCollabContent = Maps.newHashMap();
    for (Object obj : contentToSelect) {
      Content c = (Content) obj;
      Long dtId = ContentType.getDatatypeId(c);
      if (dtId.equals(AppianTypeLong.APPLICATION)) {
        objectsToPersist.add(c);
        Application app = (Application) (Object) c;
        @SuppressWarnings("unchecked")
        Set<String> associatedUuids = app.getAssociatedObjects().getGlobalIdMap().get(Type.CONTENT);
        ObjectDependencies od = ors.getDependencies(new TypedUuid(IaType.APPLICATION, app.getUuid()));
        ImmutableSet<String> appDepsEs = od.getAllUuids();
        // Only uuids missing from the stored dependencies are loaded here; for example, associated
        // {a,b,c} with dependencies {b} adds a and c.
        Set<String> diffDepUuids = Sets.difference(associatedUuids, appDepsEs);

        associatedContentUuids.addAll(diffDepUuids);

      } else if (IaSink.COLLAB_CONTENT_TYPEID_IATYPE_MAPPING.keySet().contains(dtId)) {
        uuidsToCollabContent.put(c.getUuid(), c);
      } else {
        objectsToPersist.add(c);
      }
    }
    // Appended after the directly kept content, so associated collaboration content follows it in
    // the result.
    List<Content> associatedCollabContent =
        selectCollabContentByUuids(associatedContentUuids, cs, binderFacade, ors);
    objectsToPersist.addAll(associatedCollabContent);

    // Also skipped when no collaboration content was seen, so no dependency query is made with an
    // empty key set.
    if (!indexCollabContentLoadedByAppRefOnly && !uuidsToCollabContent.isEmpty()) {
      Map<String, Boolean> uuidsToExistsDep = ors.existsDependency(IaType.APPLICATION, uuidsToCollabContent.keySet());
      for (Map.Entry<String, Boolean> entry : uuidsToExistsDep.entrySet()) {
        if (entry.getValue() != null && entry.getValue().booleanValue()) {
          objectsToPersist.add(uuidsToCollabContent.get(entry.getKey()));
        }
      }
    }
    return objectsToPersist;
  }

  /**
   * Resolves uuids to ids, keeps the ids whose datatype is a collaboration content type and loads
   * them fully through a by-id iterator; an empty set returns a new empty list without calling any
   * service.
   */
  @VisibleForTesting
  protected List<Content> selectCollabContentByUuids(Set<String> uuids, ExtendedContentService cs, BinderFacade binderFacade, ObjectRelationshipsService ors) {
    if (uuids.isEmpty()) {
      return Lists.newArrayList();
    }
    Set<Long> ids = binderFacade.getIdsFromUuids(Type.CONTENT, uuids);
    Long[] idsArray = ids.toArray(new Long[ids.size()]);
    Long[] dtIds = cs.getDatatypeIdsSafe(idsArray);
    List<Long> collabContentIdsList = Lists.newArrayList();
    // dtIds is read by position and taken to match idsArray index for index; ids of other types
    // are dropped.
    for (int i = 0; i < dtIds.length; i++) {
      if (IaSink.COLLAB_CONTENT_TYPEID_IATYPE_MAPPING.keySet().contains(dtIds[i])) {
        collabContentIdsList.add(idsArray[i]);
      }
    }

    List<Content> collabContentList = Lists.newArrayList();
    // The iterator is drained completely, so all matching items are held in memory at once.
    PagedIteratorOverContentById contentIter = new PagedIteratorOverContentById(cs, LOADING_BATCH_SIZE, collabContentIdsList);
    while (contentIter.hasNext()) {
      collabContentList.add(contentIter.next());
    }

    return collabContentList;
  }

  /**
   * Collects the ids of freeform rules in the list and asks the rule repository to cache their
   * dependent rules; the call is made even when no rules were found.
   */
  private static void cacheRuleDependencies(List<Content> contentItems) {
    List<Long> ruleIds = Lists.newArrayList();
    for (Content c : contentItems) {
      if (c instanceof FreeformRule) {
        ruleIds.add(c.getId());
      }
    }
    RuleRepository.ensureDependentRulesAreCached(ruleIds);
  }
}

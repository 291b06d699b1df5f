package com.torneno.ix.analysis;

import com.torneno.common.paging.AbstractPagedIterator;
import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * An iterator over items whose type is specified by the generic parameter {@code E}, and where those items are loaded
 * in batches. Items are not provided to implementations of this class via a constructor param list of ids as in
 * {@link LoadingPagedIterator}, but rather via a bookmark that tracks the last id for which items have been loaded
 * in batch.
 * <p>
 * If a "get page" method fails, this type falls back to fetching items one at a time.
 */
public abstract class LoadingPagedIteratorOverAll<E> extends AbstractPagedIterator<E> implements PageIterator<E> {
  private static final Logger LOG = Logger.getLogger(LoadingPagedIteratorOverAll.class);

  /**
   * Number of items to fetch per page.
   */
  private final int batchSize;

  /**
   * Bookmark indicating the last-loaded item in the batch.  This is needed for subsequent load operations to know
   * where to start loading items from.
   */
  private IdBookmark currentBookmark;

  /**
   * Indicates whether or not this iterator believes more bookmarks are available ('more' means relative to whatever
   * is represented by the most recent bookmark).
   */
  private boolean morePagesAvailable;

  protected LoadingPagedIteratorOverAll(int batchSize) {
    Preconditions.checkArgument(batchSize > 0);

    this.batchSize = batchSize;
    currentBookmark = null;
    morePagesAvailable = true;
  }

  /**
   * @return name of the thing being loaded
   */
  protected abstract String getItemName();

  /**
   * Load paged items db-level api
   */
  protected abstract ResultPageWithBookmark loadPage(IdBookmark startPageFrom, int pageSize) throws AppianException;

  /**
   * Allows extension post load. Defaults to do nothing.
   */
  protected List<E> afterPageLoad(List<E> list) {
    return list;
  }

  @Override
  public final List<E> nextPage() {
    // We really just want to return nextPageInner(), but it may be the case that all
    // the items on any given page fail to load, in which case we want to automatically advance to the next page,
    // if one is available.
    List<E> results = nextPageInner();
    while (morePagesAvailable && (results == null || results.isEmpty())) {
      results = nextPageInner();
    }
    return results;
  }

  private List<E> nextPageInner() {
    if (!morePagesAvailable) {
      return null;
    }

    ResultPageWithBookmark rp;
    try {
      rp = loadPage(currentBookmark, batchSize);
    } catch (Exception e) {
      LOG.warn("Error getting " + batchSize + " tracked " + getItemName() + " " + "objects" + " starting from " +
          "bookmark " + currentBookmark + ". Falling " + "back to loading objects one by one.", e);

      List<E> results = Lists.newArrayList();

      for (int i = 0; i < batchSize; i++) {
        ResultPageWithBookmark singleRp;
        try {
          singleRp = loadPage(currentBookmark, 1);
        } catch (Exception e2) {
          LOG.error("Error getting single tracked " + getItemName() + " starting from bookmark " + currentBookmark, e2);

          // no bookmark yet: start from id 0
          if (currentBookmark == null) {
            currentBookmark = new IdBookmark(0L);
          } else {
            //consider the next id in case this id throws an exception
            currentBookmark.increment();
          }
          continue;
        }
        currentBookmark = singleRp.getBookmark();
        morePagesAvailable = singleRp.getAvailableItems() > singleRp.getNumResults();
        E[] resultsArr = (E[]) singleRp.getResults();
        results.addAll(Lists.newArrayList(resultsArr));
        if (!morePagesAvailable) {
          break;
        }
      }
      results = afterPageLoad(results);
      return results;
    }

    currentBookmark = rp.getBookmark();
    morePagesAvailable = rp.getAvailableItems() > rp.getNumResults();

    List<E> results = Lists.newArrayList((E[]) rp.getResults());
    results = afterPageLoad(results);

    return results;
  }
}

package com.torneno.ix.analysis;

import com.appian.dl.core.base.ToStringFunction;
import com.torneno.common.paging.AbstractPagedIterator;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * An iterator over items whose type is specified by the generic parameter {@code E}, and where those items are loaded
 * in batches. Ids are provided to implementations of this class via the {@code ids} constructor parameter.
 * <p>
 * If a "get page" method fails, this type falls back to fetching items one at a time.
 */
public abstract class LoadingPagedIterator<E, I> extends AbstractPagedIterator<E> implements PageIterator<E> {
  private static final Logger LOG = Logger.getLogger(LoadingPagedIterator.class);

  /**
   * List of ids whose grouped partitioned into groups of size {@code batchSize} and whose corresponding items we
   * wish to load.
   */
  private final List<List<I>> partitionedIds;

  /**
   * Index into the {@link #partitionedIds} field.  All {@link List<I>} elements before that index have already
   * had items loaded for them (i.e., those items have been yielded or degenerated to the fallback case in which
   * items "fill-in" one-by-one).
   */
  private int currentIdx;

  /**
   * @param batchSize
   *          size of each group of ids whose items should be loaded
   * @param ids
   *          list of ids with which to load items.  Must be non-{@code null} but need not otherwise be validated or
   *          desuplicated.
   */
  protected LoadingPagedIterator(int batchSize, List<I> ids) {
    Preconditions.checkArgument(batchSize > 0);

    partitionedIds = Lists.partition(ids, batchSize);
    currentIdx = 0;
  }

  /**
   * @return name of the thing being loaded
   */
  protected abstract String getItemName();

  /**
   * Load items for given list of ids.
   */
  protected abstract List<E> load(List<I> ids) throws AppianException;

  /**
   * Load the item whose id is given.
   */
  protected abstract List<E> load(I id) throws AppianException;

  /**
   * Allows extension post load. Defaults to do nothing.
   */
  protected List<E> afterPageLoad(List<E> list) {
    return list;
  }

  @Override
  public final List<E> nextPage() {
    while (currentIdx < partitionedIds.size()) {
      List<I> ids = partitionedIds.get(currentIdx);
      List<E> results = loadPage(ids);
      ++currentIdx;
      if (!results.isEmpty()) {
        return results;
      }
    }
    return null;
  }

  /**
   * Load a page for given list of ids. If it fails to load the page, then load it one object at a
   * time..
   */
  private List<E> loadPage(List<I> ids) {
    List<E> results = Lists.newArrayList();
    try {
      results = load(ids);
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder("Error getting ")
          .append(getItemName()).append(" page. Falling back to loading objects one by one. identifiers=");
      ToStringFunction.append(sb, ids, 3);
      LOG.warn(sb.toString(), e);

      for (I id : ids) {
        try {
          results.addAll(Collections2.filter(Objects.requireNonNull(load(id)), Predicates.notNull()));
        } catch (ObjectNotFoundException ok) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Could not find " + formatIdentifierForLog(id), ok);
          }
        } catch (Exception e2) {
          LOG.error("Error getting " + formatIdentifierForLog(id), e2);
        }
      }

      results = afterPageLoad(results);
      // Skip the afterPageLoad below - we've already called it.
      return results;
    }

    results = Lists.newArrayList(Iterables.filter(results, Predicates.notNull()));
    results = afterPageLoad(results);
    return results;
  }

  private String formatIdentifierForLog(I id) {
    return getItemName() + " [identifier=" + id + "]";
  }
}

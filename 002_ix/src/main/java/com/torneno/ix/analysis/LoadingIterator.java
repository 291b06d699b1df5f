package com.torneno.ix.analysis;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * An iterator over items whose type is specified by the generic parameter {@code E}, and where those items are loaded
 * in one-by-one (or possibly in atomic batches - depending on child-class implementation). Ids are provided to
 * implementations of this class via the {@code ids} constructor parameter.
 * <p>
 * This type considers an object to be "not found" if its
 * {@link #load(Object) load} method throws an {@link ObjectNotFoundException} exception.
 * <p>
 * This type guarantees that an object will have been successfully
 * {@link #load(Object) load}ed before it is yielded by a call to {@link #next()}.
 * <p>
 * If a load attempt results in an {@link ObjectNotFoundException}, that is considered to be an ignorable case.  This type
 * will log that exception at DEBUG level, and continue with loading the next item.
 * <p>
 * Any other exception thrown by the {@link #load(Object) load} method is considered a more problematic failure mode.
 * This type will log that exception at ERROR level and then continue with the next item.
 */
public abstract class LoadingIterator<E, I> extends UnmodifiableIterator<E> implements Iterator<E> {
  private static final Logger LOG = Logger.getLogger(LoadingIterator.class);

  /**
   * List of ids whose corresponding items we wish to load.  This list may contain duplicates, if so we will not
   * deduplicate items in the returned {@link Iterator} either.
   */
  private final List<I> ids;

  /**
   * Holds next item to be returned, or {@code null} if no item has yet been loaded that is ready to be returned.
   */
  private E currentItem = null;

  /**
   * Current index into the list of identifiers to iterate over.
   */
  private int nextIdx = 0;

  /**
   * @param ids
   *          list of ids with which to load items.  Must be non-{@code null} but need not otherwise be validated or
   *          desuplicated.
   */
  protected LoadingIterator(List<I> ids) {
    this.ids = Objects.requireNonNull(ids);
  }

  /**
   * @return name of the thing being loaded
   */
  protected abstract String getItemName();

  /**
   * Load the item whose id is given.
   */
  protected abstract E load(I id) throws AppianException;

  @Override
  public boolean hasNext() {
    if (currentItem != null) {
      return true;
    }

    while (nextIdx < ids.size()) {
      I id = ids.get(nextIdx++);
      try {
        currentItem = Objects.requireNonNull(load(id));
        return true;
      } catch (ObjectNotFoundException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Could not find " + formatIdentifierForLog(id), e);
        }
      } catch (Exception e) {
        LOG.error("Error getting " + formatIdentifierForLog(id), e);
      }
    }
    return false;
  }

  @Override
  public E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    E item = currentItem;
    currentItem = null;
    return item;
  }

  private String formatIdentifierForLog(I id) {
    return getItemName() + " [identifier=" + id + "]";
  }
}

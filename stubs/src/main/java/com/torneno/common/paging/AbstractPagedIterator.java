/* Stand-in for the server platform (not part of ix): an iterator over pages that a subclass loads one at a time;
 * a null or empty page ends it. */
package com.torneno.common.paging;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class AbstractPagedIterator<E> implements Iterator<E> {
  private Iterator<E> page;
  private boolean done;

  protected abstract List<E> nextPage();

  @Override
  public boolean hasNext() {
    while (!done && (page == null || !page.hasNext())) {
      List<E> next = nextPage();
      if (next == null || next.isEmpty()) {
        done = true;
      } else {
        page = next.iterator();
      }
    }
    return !done;
  }

  @Override
  public E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return page.next();
  }
}

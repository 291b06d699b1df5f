package com.torneno.ix;

import com.google.common.collect.ForwardingSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Sets of this class will immediately forget about any elements added to them.
 * @param <E> element types
 */
public class BlackHoleSet<E> extends ForwardingSet<E> {

  private final Set<E> delegate = new HashSet<>(0);

  @Override
  protected Set<E> delegate() {
    return delegate;
  }

  @Override
  public boolean add(E element) {
    return false;
  }

  @Override
  public boolean addAll(Collection<? extends E> collection) {
    return false;
  }

}

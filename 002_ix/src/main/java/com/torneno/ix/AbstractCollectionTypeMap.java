/*
 * Keeps one collection per Type and answers whole-map questions by walking Type.ALL_TYPES and
 * combining what get returns for each type. The counts, emptiness, containment and clearing all
 * act on every type's collection in turn. The string form and the entry iterator skip types whose
 * collection is empty.
 */
package com.torneno.ix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Subclass of {@link AbstractTypeMap} for delegating to a collection type.
 *
 * @param <C> The type of collection held for each {@link Type}
 */
abstract class AbstractCollectionTypeMap<C extends Collection<?>> extends AbstractTypeMap<C> {

  public void clear() {
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      get(type).clear();
    }
  }

  public boolean isEmpty() {
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      if (!get(type).isEmpty()) {
        return false;
      }
    }
    return true;
  }

  public int size() {
    int size = 0;
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      // The total is the sum over all types, so an element held under two types counts twice.
      size += get(type).size();
    }
    return size;
  }

  public boolean containsAll(TypeMap<? extends Collection<?>> c) {
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      // Containment is checked type by type: an element of c under one type does not match the
      // same element held here under another.
      if (!get(type).containsAll(c.get(type))) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public String toString() {
    // The style omits class name and identity hash, so the text shows only the keys of non-empty
    // collections and their contents.
    ToStringBuilder tsb = new ToStringBuilder(this, new ToStringStyle() {{ setUseIdentityHashCode(false); setUseClassName(false); }});
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      Collection<?> c = get(type);      
      if (!c.isEmpty()) {
        tsb.append(type.getKey(), c);
      }
    }
    return tsb.toString();
  }


  public Iterator<Map.Entry<Type<?, ?, ?>, C>> iteratorOverNonEmptyCollections() {
    return new IteratorOverNonEmptyCollections();
  }

  private class IteratorOverNonEmptyCollections implements Iterator<Map.Entry<Type<?, ?, ?>, C>> {
    private final Iterator<Type<?, ?, ?>> typeIterator;
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public IteratorOverNonEmptyCollections() {
      // The list of non-empty types is fixed when the iterator is built, while getValue reads the
      // live collection on each call.
      List<Type<?, ?, ?>> typesWithNonEmptyCollections = new ArrayList<Type<?, ?, ?>>();
      for (Type<?, ?, ?> type: Type.ALL_TYPES) {
        if (!get((Type)type).isEmpty()) {
          typesWithNonEmptyCollections.add(type);
        }
      }
      typeIterator = typesWithNonEmptyCollections.iterator(); 
    }

    @Override
    public boolean hasNext() {
      return typeIterator.hasNext();
    }

    @Override
    public Map.Entry<Type<?, ?, ?>, C> next() {
      final Type<?, ?, ?> next = typeIterator.next();
      return new Map.Entry<Type<?, ?, ?>, C>() {

        @Override
        public Type<?, ?, ?> getKey() {
          return next;
        }

        @Override
        public C getValue() {
          return get(next);
        }

        @Override
        public C setValue(C value) {
          throw new UnsupportedOperationException();
        }        
      };
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }   
  }
}

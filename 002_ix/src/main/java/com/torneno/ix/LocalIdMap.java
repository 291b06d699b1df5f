package com.torneno.ix;

import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Maps a type to a set of local ids in its haul
 *
 */
public class LocalIdMap extends AbstractCollectionTypeMap<Set<?>> {

  @Override
  protected <H extends Haul<I, U>, I, U> Set<I> createInstance(final Type<H, I, U> type) {
    // use LinkedHashSet to retain insertion order
    return new LinkedHashSet<I>();
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <H extends Haul<I, U>, I, U> Set<I> get(Type<H, I, U> type) {
    return (Set<I>) super.get(type);
  }
  
  /**
   * Get the union of two maps
   * @param other another Map
   * @return true if other has added something, else false
   */
  public boolean addAll(final LocalIdMap other) {
    boolean changed = false;

    for (final Type<?, ?, ?> type : Type.ALL_TYPES) {
      changed |= typeSafeAdd(type, other);
    }

    return changed;
  }

  /**
   * Add in a type-safe manner the sets for input type from provided map to the
   * ones in this map
   *
   * @param type associated with the sets to be added
   * @param other another map
   * @return whether any changes were made
   */
  private <I, U> boolean typeSafeAdd(final Type<?, I, U> type, final LocalIdMap other) {
    final Set<I> sourceVal = other.get(type);
    final Set<I> destVal = get(type);

    return destVal.addAll(sourceVal);
  }
  
  /**
   * Get the difference between two maps
   * @param a the first map in the pair
   * @param b the second map in the pair
   * @return a LocalIdMap that represents a \ b
   */
  public static LocalIdMap difference(final LocalIdMap a, final LocalIdMap b) {
    LocalIdMap ret = new LocalIdMap();
    
    for (final Type<?, ?, ?> type : Type.ALL_TYPES) {
      addDifference(type,a,b,ret);
    }
    
    return ret; 
  }
  
  private static <H extends Haul<I,U>,I,U> void addDifference(Type<H,I,U> type, LocalIdMap a, LocalIdMap b, LocalIdMap ret) {
    Set<I> difference = Sets.difference(a.get(type),b.get(type));
    ret.get(type).addAll(difference);
  }
}

/*
 * Shared helpers for loaders: turning TypedRef collections into uuid arrays or lists, collecting
 * distinct types, dropping null ids, and rejecting counts larger than the loader's
 * getLoadingBatchSize.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefs;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public abstract class LoaderBase<T, V, I> implements Loader<T, V, I> {
  protected String[] toUuidsArray(Iterable<TypedRef<T, I>> refs) {
    // Keeps duplicates and input order; unlike the static helpers it works for any type and id
    // parameters.
    return Iterables.toArray(Iterables.transform(refs, TypedRefs.<T, I>selectUuid()), String.class);
  }

  protected static List<String> toUuidsList(Iterable<TypedRef<Long, Long>> refs) {
    return Lists.newArrayList(Iterables.transform(refs, TypedRefs.<Long, Long>selectUuid()));
  }

  /**
   * ImmutableSet keeps the first occurrence of each uuid in input order, so refs with uuids a, b,
   * a yield the array [a, b].
   */
  protected static String[] toUniqueUuidsArray(Iterable<TypedRef<Long, Long>> refs) {
    ImmutableSet<String> uuids = ImmutableSet.<String>builder().addAll(Iterables.transform(
        refs, TypedRefs.<Long, Long>selectUuid())).build();

    return uuids.toArray(new String[uuids.size()]);
  }

  protected ImmutableSet<T> toUniqueTypesSet(Iterable<TypedRef<T, I>> refs) {
    ImmutableSet.Builder<T> types = ImmutableSet.builder();
    for (TypedRef<T, I> ref: refs) {
      types.add(ref.getType());
    }

    return types.build();
  }

  /**
   * Arrays.asList wraps the array without copying; the overload below builds a new list that skips
   * null entries.
   */
  protected List<I> toListWithoutNulls(I[] ids) {
    return toListWithoutNulls(Arrays.asList(ids));
  }

  protected List<I> toListWithoutNulls(Iterable<I> ids) {
    List<I> list = Lists.newArrayList();
    for (I id: ids) {
      if (id != null) {
        list.add(id);
      }
    }

    return list;
  }

  /**
   * A count equal to the batch size passes; one more throws, e.g. a batch size of 500 with a count
   * of 501.
   */
  protected void ensureSingleBatchOnly(long count) {
    if (count > getLoadingBatchSize()) {
      throw new UnsupportedOperationException("There are more items in the system than currently supported by this loader. " +
          "Num items = " + count + ", max supported = " + getLoadingBatchSize());
    }
  }
}

/*
 * Loads process models for the replicator, one at a time. A full load asks the design service for
 * every model id. A targeted load converts the refs' UUIDs to ids through the same service. Both
 * routes end in the private list overload, which yields an iterator that fetches each model by id
 * in its dependency-analysis form.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ProcessModelLoader extends LoaderBase<Long, ProcessModel, Long>
  implements Loader<Long, ProcessModel, Long> {

  /**
   * Number of records to pass to {@link ExtendedProcessDesignService} to load in a single batch.
   */
  static final int LOADING_BATCH_SIZE = 1;

  /**
   * Per-instance singleton set that holds the only type this loader supports.
   */
  private final Set<Long> SUPPORTED_TYPES = Collections.singleton(AppianTypeLong.PROCESS_MODEL);

  private final ExtendedProcessDesignService epds;

  public ProcessModelLoader(ExtendedProcessDesignService epds) {
    this.epds = Preconditions.checkNotNull(epds);
  }

  @Override
  public boolean supports(Object type) {
    return AppianTypeLong.PROCESS_MODEL.equals(type);
  }

  @Override
  public Long getType() {
    return AppianTypeLong.PROCESS_MODEL;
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
  public Iterator<ProcessModel> getAll() {
    Long[] ids = epds.getAllProcessModelIds();
    List<Long> idsList = Lists.newArrayList(ids);
    // Passing a List selects the private id overload, so no UUID lookup happens on this path.
    return get(idsList);
  }

  @Override
  public Iterator<ProcessModel> get(Set<TypedRef<Long, Long>> refs) {
    if (refs.isEmpty()) {
      return Iterators.emptyIterator();
    }

    String[] uuids = toUuidsArray(refs);

    Long[] ids;
    try {
      // The lookup's checked PrivilegeException cannot leave this method, which declares no
      // exceptions, so it is rethrown unchecked.
      ids = epds.getProcessModelIdsByUuids(uuids);
    } catch (PrivilegeException e) {
      throw new IllegalStateException(e);
    }
    // The inherited helper turns the returned array into a list; if that list is empty, the
    // private overload returns an empty iterator.
    List<Long> validIds = toListWithoutNulls(ids);

    return get(validIds);
  }

  private Iterator<ProcessModel> get(List<Long> ids) {
    if (ids.isEmpty()) {
      return Iterators.emptyIterator();
    }
    return new IteratorOverProcessModelsById(epds, ids);
  }

  @Override
  public TypedRef<Long, Long> getTypedRef(ProcessModel value) {
    // The id slot is left null; get later resolves the UUID back to an id.
    return new TypedRefImpl<Long, Long>(AppianTypeLong.PROCESS_MODEL, null, value.getUuid());
  }

  private static class IteratorOverProcessModelsById extends LoadingIterator<ProcessModel, Long> implements Iterator<ProcessModel> {
    private final ExtendedProcessDesignService epds;

    public IteratorOverProcessModelsById(ExtendedProcessDesignService epds, List<Long> ids) {
      super(ids);
      this.epds = Objects.requireNonNull(epds);
    }

    @Override
    protected ProcessModel load(Long id) throws AppianException {
      try {
        return epds.getProcessModelForDependencyAnalysis(id);
      } catch (InvalidProcessModelException e) {
        // InvalidProcessModelException becomes ObjectNotFoundException, carrying the id and the
        // original error code.
        throw new ObjectNotFoundException(id, e, e.getErrorCode());
      }
    }

    @Override
    protected String getItemName() {
      return "process model";
    }
  }

}

/*
 * Loads process model folders for the replicator, either every tracked folder or only those named
 * by typed refs. A full load pages through the design service using id bookmarks. A targeted load
 * first turns the refs' UUIDs into folder ids through the binder, then fetches those ids in
 * batches. Both paths use the same batch size of 1000. The refs this loader produces carry only
 * the type and the UUID.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModelFolder;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ProcessModelFolderLoader extends LoaderBase<Long, ProcessModelFolder, Long>
    implements Loader<Long, ProcessModelFolder, Long> {

  /**
   * Single-element set that matches what supports and getType report; it is immutable, so callers
   * cannot change it.
   */
  private static final Set<Long> SUPPORTED_TYPE = ImmutableSet.of(AppianTypeLong.PROCESS_MODEL_FOLDER);

  /**
   * Number of records to pass to {@link ExtendedProcessDesignService} to load in a single batch.
   */
  static final int LOADING_BATCH_SIZE = 1000;

  private final BinderFacade binderFacade;
  private final ExtendedProcessDesignService pds;

  public ProcessModelFolderLoader(ExtendedProcessDesignService pds, BinderFacade binderFacade) {
    this.pds = Preconditions.checkNotNull(pds, "pds");
    this.binderFacade = Preconditions.checkNotNull(binderFacade, "binderFacade");
  }

  @Override
  public boolean supports(Object type) {
    return AppianTypeLong.PROCESS_MODEL_FOLDER.equals(type);
  }

  @Override
  public Set<Long> getAllSupportedTypes() {
    return SUPPORTED_TYPE;
  }

  @Override
  public Long getType() {
    return AppianTypeLong.PROCESS_MODEL_FOLDER;
  }

  @Override
  public int getLoadingBatchSize() {
    return LOADING_BATCH_SIZE;
  }

  @Override
  public Iterator<ProcessModelFolder> getAll() {
    return new PagedIteratorOverAllProcessModelFolders(pds, getLoadingBatchSize());
  }

  @Override
  public Iterator<ProcessModelFolder> get(Set<TypedRef<Long, Long>> refs) {
    // With no refs there is nothing to resolve, so the binder is never called.
    if (refs.isEmpty()) {
      return Iterators.emptyIterator();
    }

    Map<String, Long> uuidToIdMap = binderFacade.getBindingsForUuids(
        Type.PROCESS_MODEL_FOLDER,
        toUuidsList(refs));
    // When no UUID maps to a folder id, this returns early instead of building a paged iterator
    // over an empty list.
    if (uuidToIdMap.isEmpty()) {
      return Iterators.emptyIterator();
    }

    // Only the ids are kept, because the UUID keys are not needed once the bindings are resolved.
    List<Long> ids = Lists.newArrayList(uuidToIdMap.values());

    return new PagedIteratorOverProcessModelFoldersById(pds, getLoadingBatchSize(), ids);
  }

  @Override
  public TypedRef<Long, Long> getTypedRef(ProcessModelFolder value) {
    // The id slot is left null, since get looks folders up by UUID alone.
    return new TypedRefImpl<Long, Long>(AppianTypeLong.PROCESS_MODEL_FOLDER, null, value.getUuid());
  }

  /**
   * Walks every tracked folder, fetching each page from the design service starting at the
   * bookmark it is given.
   */
  private static class PagedIteratorOverAllProcessModelFolders extends LoadingPagedIteratorOverAll<ProcessModelFolder> {
    private final ExtendedProcessDesignService pds;

    public PagedIteratorOverAllProcessModelFolders(ExtendedProcessDesignService pds, int batchSize) {
      super(batchSize);
      this.pds = Preconditions.checkNotNull(pds);
    }

    @Override
    protected String getItemName() {
      return "process model folder";
    }

    @Override
    protected ResultPageWithBookmark loadPage(IdBookmark startPageFrom, int pageSize) throws PrivilegeException {
      return pds.getTrackedProcessModelFolders(startPageFrom, pageSize);
    }
  }

  /**
   * Loads folders for a fixed list of ids, offering both a bulk load for a list of ids and a
   * single-id load.
   */
  private static class PagedIteratorOverProcessModelFoldersById extends LoadingPagedIterator<ProcessModelFolder, Long>
      implements PageIterator<ProcessModelFolder> {

    private final ProcessDesignService pds;

    public PagedIteratorOverProcessModelFoldersById(ProcessDesignService pds, int batchSize, List<Long> ids) {
      super(batchSize, ids);
      this.pds = Objects.requireNonNull(pds);
    }

    @Override
    protected List<ProcessModelFolder> load(List<Long> ids) throws AppianException {
      Long[] idsArr = ids.toArray(new Long[ids.size()]);
      // The result of getResults is cast to a folder array, so the service must hand back
      // ProcessModelFolder elements here.
      ProcessModelFolder[] results = (ProcessModelFolder[]) pds.getFolders(idsArr).getResults();
      return Arrays.asList(results);
    }

    @Override
    protected List<ProcessModelFolder> load(Long id) throws AppianException {
      try {
        return Lists.newArrayList(pds.getFolder(id));
      } catch (InvalidFolderException e) {
        // A missing folder is rethrown as ObjectNotFoundException, carrying the id and the
        // original error code.
        throw new ObjectNotFoundException(id, e, e.getErrorCode());
      }
    }

    @Override
    protected String getItemName() {
      return "process model folder";
    }
  }
}

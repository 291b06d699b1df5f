/*
 * Loads report UI containers for a replicator loader through one abstract base and two concrete
 * subclasses that differ only in the service they wrap and the type constant they report. The base
 * fixes the batch size at 10,000 and implements get by resolving the refs' UUIDs to current IDs
 * through the subclass's getIdsFromUuids, then fetching those IDs from getService. Each subclass's
 * getAll counts its reports, passes the count to ensureSingleBatchOnly, and then fetches every
 * report in one call using PAGING_INFO_ALL.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.torneno.common.service.EntityService;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.type.AppianTypeLong;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.TaskReportService;
import com.torneno.uicontainer.service.TempoReportService;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ReportLoader extends LoaderBase<Long, UiContainer, Long> implements Loader<Long, UiContainer, Long> {
  static final int LOADING_BATCH_SIZE = 10_000;
  /**
   * Start index 0 and batch size -1; both getAll methods pass it so that a single service call
   * returns the reports.
   */
  protected static final PagingInfo PAGING_INFO_ALL = new PagingInfo(0, -1);

  @Override
  public int getLoadingBatchSize() {
    return LOADING_BATCH_SIZE;
  }

  protected abstract EntityService<UiContainer, Long> getService();
  protected abstract Map<String, Long> getIdsFromUuids(String... uuids);

  @Override
  public Iterator<UiContainer> get(Set<TypedRef<Long, Long>> ids) {
    // An empty request returns at once without calling the service.
    if (ids.isEmpty()) {
      return Iterators.emptyIterator();
    }
    // Look up the IDs by UUID rather than using the IDs on the typed refs.
    String[] uuids = toUuidsArray(ids);
    // Only the map's values are used: null IDs are dropped and repeats collapse in the set.
    // Example: UUIDs a and b both mapping to 7 and c mapping to null give the single ID 7.
    Collection<Long> values = getIdsFromUuids(uuids).values();
    Set<Long> uniqueIds = Sets.newHashSet(toListWithoutNulls(values));
    // If no UUID resolved to an ID, the service is not called and the result is empty.
    if (uniqueIds.isEmpty()) {
      return Iterators.emptyIterator();
    }
    return getService().get(uniqueIds).iterator();
  }

  public static class TempoReportLoader extends ReportLoader {
    private final TempoReportService tempoReportService;

    public TempoReportLoader(TempoReportService tempoReportService) {
      // checkNotNull throws NullPointerException at construction if the service is null, so later
      // calls can use the field without checking.
      this.tempoReportService = Preconditions.checkNotNull(tempoReportService, "tempoReportService");
    }

    private static final ImmutableSet<Long> ALL_SUPPORTED_TYPES = ImmutableSet.<Long>builder()
        .add(AppianTypeLong.TEMPO_REPORT)
        .build();

    public Set<Long> getAllSupportedTypes() {
      return ALL_SUPPORTED_TYPES;
    }

    public boolean supports(Object type) {
      // Uses equals on the TEMPO_REPORT constant, so a null argument or a value of another class
      // gives false.
      return AppianTypeLong.TEMPO_REPORT.equals(type);
    }

    public Iterator<UiContainer> getAll() {
      // paging not supported: all reports must fit in a single batch
      ensureSingleBatchOnly(tempoReportService.count());
      return tempoReportService.getAll(PAGING_INFO_ALL).getUiContainers().iterator();
    }

    @Override
    public Long getType() {
      return AppianTypeLong.TEMPO_REPORT;
    }

    @Override
    public TypedRef<Long, Long> getTypedRef(UiContainer value) {
      // The ref is built from the container's own id and uuid under TEMPO_REPORT; get later
      // resolves such refs by their UUID, not this id.
      return new TypedRefImpl<>(AppianTypeLong.TEMPO_REPORT, value.getId(), value.getUuid());
    }

    @Override
    protected EntityService<UiContainer, Long> getService() {
      return tempoReportService;
    }

    @Override
    protected Map<String, Long> getIdsFromUuids(String... uuids) {
      return tempoReportService.getIdsFromUuids(uuids);
    }
  }

  public static class TaskReportLoader extends ReportLoader {
    private final TaskReportService taskReportService;

    public TaskReportLoader(TaskReportService taskReportService) {
      // As with the tempo loader, a null service fails here at construction, but without a
      // message.
      this.taskReportService = Preconditions.checkNotNull(taskReportService);
    }

    private static final ImmutableSet<Long> ALL_SUPPORTED_TYPES = ImmutableSet.<Long>builder()
        .add(AppianTypeLong.TASK_REPORT)
        .build();

    public Set<Long> getAllSupportedTypes() {
      return ALL_SUPPORTED_TYPES;
    }

    public boolean supports(Object type) {
      return AppianTypeLong.TASK_REPORT.equals(type);
    }

    public Iterator<UiContainer> getAll() {
      // paging not supported: all reports must fit in a single batch
      ensureSingleBatchOnly(taskReportService.count());
      // The count is passed to ensureSingleBatchOnly before every task report is fetched in one
      // call.
      return taskReportService.getAll(PAGING_INFO_ALL).getUiContainers().iterator();
    }

    @Override
    public Long getType() {
      return AppianTypeLong.TASK_REPORT;
    }

    @Override
    public TypedRef<Long, Long> getTypedRef(UiContainer value) {
      // The ref carries TASK_REPORT with the container's id and uuid; get resolves it by the UUID.
      return new TypedRefImpl<>(AppianTypeLong.TASK_REPORT, value.getId(), value.getUuid());
    }

    @Override
    protected EntityService<UiContainer, Long> getService() {
      return taskReportService;
    }

    @Override
    protected Map<String, Long> getIdsFromUuids(String... uuids) {
      return taskReportService.getIdsFromUuids(uuids);
    }
  }
}

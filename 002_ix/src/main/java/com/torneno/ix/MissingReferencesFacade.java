/*
 * Builds the list of object type ids this facade handles and returns one page of associated
 * objects for a set of target types and ids. getMissingReferencesTypes joins a fixed list of
 * system type ids with the record type id, once, and caches the result statically.
 * getAppianObjectsPage groups the requested types by the adapter class that serves them, asks each
 * adapter for its share of the page and sums the adapters' totals into a single paging result.
 */
package com.torneno.ix;

import com.torneno.applications.adapter.AppianObjectAdapter;
import com.torneno.applications.adapter.AppianObjectAdapterResolver;
import com.torneno.applications.adapter.ApplicationAssociatedObject;
import com.torneno.applications.adapter.ApplicationPagingConfig;
import com.torneno.applications.adapter.ApplicationPagingResult;
import com.torneno.record.domain.RecordTypeManager;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.TypeService;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MissingReferencesFacade {

  /**
   * System type ids always come first in the combined list; the record type id is appended after
   * them.
   */
  private static final int[] SUPPORTED_SYSTEM_TYPES = new int[] {
  80, 15, 41, 5, 200, 23, 20, 19, 12, 85, 13, 16, 40, 39, 84, 83,
      82, 87, 218 };

  /**
   * Filled on the first call to getMissingReferencesTypes and then shared by every instance; the
   * same array is returned each time without copying.
   */
  private static int[] typeList = null;

  private static int[] getAppBuilderSupportedApplicationTypes() {
    // One-element array holding the id RecordTypeManager reports for record types.
    int[] appBuilderSupportedApplicationTypes = new int[] { recordTypeManager.getRecordTypeId().intValue() };
    return appBuilderSupportedApplicationTypes;
  }

  private static RecordTypeManager recordTypeManager = RecordTypeManager.getInstance();

  public int[] getMissingReferencesTypes() {
    if (typeList == null) {
      int[] applicationSupportedTypes = getAppBuilderSupportedApplicationTypes();
      int[] baseList = new int[SUPPORTED_SYSTEM_TYPES.length + applicationSupportedTypes.length];
      System.arraycopy(SUPPORTED_SYSTEM_TYPES, 0, baseList, 0, SUPPORTED_SYSTEM_TYPES.length);
      System.arraycopy(applicationSupportedTypes, 0, baseList, SUPPORTED_SYSTEM_TYPES.length, applicationSupportedTypes.length);
      typeList = baseList;
    }
    return typeList;
  }

  public ApplicationPagingResult<ApplicationAssociatedObject> getAppianObjectsPage(LocalIdMap targetObjectIds, int[] targetTypes,
      ApplicationPagingConfig pagingConfig, ServiceContext sc) {
    // Determine appropriate adapter types
    Map<Class<? extends AppianObjectAdapter<?>>, Set<Long>> adapterClassToTargetTypes = new LinkedHashMap<>();
    TypeService ts = ServiceLocator.getTypeService(sc);
    for (int targetType : targetTypes) {
      Class<? extends AppianObjectAdapter<?>> adapterClass = AppianObjectAdapterResolver.getAdapterClass((long) targetType, ts);
      Set<Long> targetTypesSet = adapterClassToTargetTypes.get(adapterClass);
      if (targetTypesSet == null) {
        targetTypesSet = Sets.newHashSet();
        adapterClassToTargetTypes.put(adapterClass, targetTypesSet);
      }
      targetTypesSet.add((long) targetType);
    }

    // the adapters' objects are paged as one list, each adapter's in its order: each is asked for what is left of the page
    List<ApplicationAssociatedObject> associatedObjs = new ArrayList<>();
    int totalLength = 0;

    for (Map.Entry<Class<? extends AppianObjectAdapter<?>>, Set<Long>> entry : adapterClassToTargetTypes.entrySet()) {
      Long[] datatypeIds = entry.getValue().toArray(new Long[0]);

      // Get all IDs from targetObjectIds
      Set<Object> ids = new HashSet<Object>();
      // Ids for all the types one adapter serves are merged into one set, so an id repeated across
      // types is passed once.
      for (Long targetType : datatypeIds) {
        Type<?, ?, ?> type = TypeIxTypeResolver.getIxType(targetType);
        ids.addAll(targetObjectIds.get(type));
      }

      AppianObjectAdapter<?> adapter = AppianObjectAdapterResolver.newInstance(entry.getKey(), sc, datatypeIds);
      // Example: start 15, batch 10. If the first adapter has 12 objects, it is asked from index
      // 15 and returns none. The next adapter starts at 15 - 12 = 3 with a batch of 10 - 0 = 10. A
      // negative batch size is passed through unchanged.
      @SuppressWarnings("unchecked")
      ApplicationPagingResult<ApplicationAssociatedObject> associatedObjects = (ApplicationPagingResult<ApplicationAssociatedObject>) adapter
          .getAssociatedObjects(ids, new ApplicationPagingConfig(Math.max(0, pagingConfig.getStartIndex() - totalLength),
              pagingConfig.getBatchSize() < 0 ? pagingConfig.getBatchSize() : pagingConfig.getBatchSize() - associatedObjs.size()));
      associatedObjs.addAll(associatedObjects.getResults());
      // Each adapter's full total is added, not just its returned results, so later adapters'
      // start offsets and the overall total are correct.
      totalLength += associatedObjects.getTotalLength();
    }

    ApplicationPagingResult<ApplicationAssociatedObject> pagingRes = new ApplicationPagingResult<ApplicationAssociatedObject>(associatedObjs, totalLength);
    return pagingRes;
  }
}

/* Stand-in for the server platform (not part of ix): the service over Tempo reports. */
package com.torneno.uicontainer.service;

import com.torneno.common.service.EntityService;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.UiContainerPage;

import java.util.Map;

public interface TempoReportService extends EntityService<UiContainer, Long> {
  long count();

  UiContainerPage getAll(PagingInfo pagingInfo);

  Map<String, Long> getIdsFromUuids(String... uuids);
}

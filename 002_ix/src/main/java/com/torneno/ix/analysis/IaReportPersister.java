/*
 * Adapts UI containers used as reports to the IaPersister contract. It accepts both the Tempo
 * report and task report type ids. Each value's type is chosen by isTaskReport, and its role map
 * comes from the container.
 */
package com.torneno.ix.analysis;

import com.torneno.type.AppianTypeLong;
import com.torneno.uicontainer.UiContainer;

public class IaReportPersister extends IaPersister<UiContainer, Long, String> {

  public IaReportPersister(IaPersisterContext ctx) {
    super(ctx);
  }

  @Override
  public boolean supports(Object type) {
    return AppianTypeLong.TEMPO_REPORT.equals(type) || AppianTypeLong.TASK_REPORT.equals(type);
  }

  @Override
  protected Long getType(UiContainer value) {
    // For example, a container whose isTaskReport is true reports TASK_REPORT, and any other
    // container reports TEMPO_REPORT.
    return value.isTaskReport() ? AppianTypeLong.TASK_REPORT : AppianTypeLong.TEMPO_REPORT;
  }

  @Override
  protected Long getId(UiContainer value) {
    return value.getId();
  }

  @Override
  protected String getUuid(UiContainer value) {
    return value.getUuid();
  }

  @Override
  protected Object getObjectForIxCache(UiContainer value) {
    return value;
  }

  @Override
  protected Object getRoleMapForIxCache(UiContainer value) {
    return value.getRoleMap();
  }

}

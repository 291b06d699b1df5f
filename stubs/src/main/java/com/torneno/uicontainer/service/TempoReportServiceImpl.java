/* Stand-in for the server platform (not part of ix): the Tempo reports among the UI containers of UiContainerServiceImpl. */
package com.torneno.uicontainer.service;

public class TempoReportServiceImpl extends ReportServiceBase implements TempoReportService {
  public TempoReportServiceImpl(UiContainerServiceImpl uiContainerService) {
    super(uiContainerService, false);
  }
}

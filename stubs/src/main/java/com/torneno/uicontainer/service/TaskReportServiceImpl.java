/* Stand-in for the server platform (not part of ix): the task reports among the UI containers of UiContainerServiceImpl. */
package com.torneno.uicontainer.service;

public class TaskReportServiceImpl extends ReportServiceBase implements TaskReportService {
  public TaskReportServiceImpl(UiContainerServiceImpl uiContainerService) {
    super(uiContainerService, true);
  }
}

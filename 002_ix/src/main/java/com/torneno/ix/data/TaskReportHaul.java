/*
 * Gives the task report form of a UI container haul its XML element names, taskReport for the
 * container and roleMap wrapping role for the roles, and marks the container's foreign keys SKIP
 * and the roles' breadcrumb roleMap. It supplies TaskReportService and Type.TASK_REPORT to the
 * shared base class, which works with the inherited uiContainer and roleSet fields.
 */
package com.torneno.ix.data;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.suiteapi.common.Role;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.TaskReportService;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "taskReportHaul")
@XmlType(propOrder = { "uiContainer", "roleSet"})
public class TaskReportHaul extends AbstractUiContainerHaul<TaskReportService> {


  // Overridden so the JAXB and foreign-key annotations sit on this subclass's accessor for the
  // inherited field.
  @Override
  @XmlElement(name = "taskReport")
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public UiContainer getUiContainer() {
    return uiContainer;
  }

  @Override
  public void setUiContainer(UiContainer uiContainer) {
    this.uiContainer = uiContainer;
  }

  @Override
  @HasForeignKeys(breadcrumb = BreadcrumbText.roleMap)
  @XmlElementWrapper(name = "roleMap")
  @XmlElement(name = "role")
  public Set<Role> getRoleSet() {
    return this.roleSet;
  }

  @Override
  public void setRoleSet(Set<Role> roleSet) {
    this.roleSet = roleSet;
  }

  @Override
  TaskReportService getService() {
    // The service bean is fetched from the application context on each call.
    return ApplicationContextHolder.getBean(TaskReportService.class);
  }

  @Override
  protected Type<TaskReportHaul, Long, String> getType() {
    return Type.TASK_REPORT;
  }

}

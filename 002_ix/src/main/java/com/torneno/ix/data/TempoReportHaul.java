/*
 * Binds a report, stored as a UI container with a role set, to XML. Loading and saving come from
 * AbstractUiContainerHaul, parameterized with TempoReportService. The overrides supply
 * report-specific XML element names, the service bean and the type constant; uiContainer and
 * roleSet are fields of the parent.
 */
package com.torneno.ix.data;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.suiteapi.common.Role;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.TempoReportService;
import com.google.common.annotations.VisibleForTesting;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "tempoReportHaul")
@XmlType(propOrder = { "uiContainer", "roleSet" })
public class TempoReportHaul extends AbstractUiContainerHaul<TempoReportService> {
  // The container is written under the element name tempoReport, while propOrder still refers to
  // the property name uiContainer.
  @Override
  @XmlElement(name = "tempoReport")
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public UiContainer getUiContainer() {
    return uiContainer;
  }

  // Roles are wrapped in a roleMap element with one role element each.
  @Override
  @HasForeignKeys(breadcrumb = BreadcrumbText.roleMap)
  @XmlElementWrapper(name = "roleMap")
  @XmlElement(name = "role")
  public Set<Role> getRoleSet() {
    return roleSet;
  }
  @Override
  public void setRoleSet(Set<Role> roleSet) {
    this.roleSet = roleSet;
  }

  // Package-private and marked for testing, so a test can substitute the service; each call looks
  // the bean up again.
  @Override
  @VisibleForTesting
  TempoReportService getService() {
    return (TempoReportService) ApplicationContextHolder.getBean(TempoReportService.class);
  }

  @Override
  public void setUiContainer(UiContainer uiContainer) {
    this.uiContainer = uiContainer;
  }

  // Identifies this haul as the report type, with Long ids and String uuids.
  @Override
  protected Type<TempoReportHaul, Long, String> getType() {
    return Type.TEMPO_REPORT;
  }
}

/* Stand-in for the server platform (not part of ix): a node of a process model: its activity's parameters, its assignment,
 * its form, the events it defines (by persistent id), notes and attachments. Its name is a step of the breadcrumbs of the
 * references inside it. */
package com.torneno.suiteapi.process;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.BreadcrumbProperty;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.suiteapi.common.Security;
import com.torneno.suiteapi.process.forms.FormElement;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@BreadcrumbProperty("name")
public class ProcessNode implements Serializable {
  private String name;
  private ActivityClassParameter[] acps = {};
  private Assignment assignment;
  private FormElement[] formElements = {};
  private String[] events = {};
  private Note[] notes;
  private Attachment[] attachments = {};
  private Security defaultNodeInstanceSecurity;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @XmlElement(name = "acp")
  @XmlJavaTypeAdapter(ActivityClassParameter.XmlAdapter.class)
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public ActivityClassParameter[] getAcps() {
    return acps;
  }

  public void setAcps(ActivityClassParameter[] acps) {
    this.acps = acps;
  }

  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public Assignment getAssignment() {
    return assignment;
  }

  public void setAssignment(Assignment assignment) {
    this.assignment = assignment;
  }

  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public FormElement[] getFormElements() {
    return formElements;
  }

  public void setFormElements(FormElement[] formElements) {
    this.formElements = formElements;
  }

  /** The persistent ids of the events this node defines. */
  public String[] getEvents() {
    return events;
  }

  public void setEvents(String[] events) {
    this.events = events;
  }

  public Note[] getNotes() {
    return notes;
  }

  public void setNotes(Note[] notes) {
    this.notes = notes;
  }

  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public Attachment[] getAttachments() {
    return attachments;
  }

  public void setAttachments(Attachment[] attachments) {
    this.attachments = attachments;
  }

  @XmlTransient
  public Security getDefaultNodeInstanceSecurity() {
    return defaultNodeInstanceSecurity;
  }

  public void setDefaultNodeInstanceSecurity(Security defaultNodeInstanceSecurity) {
    this.defaultNodeInstanceSecurity = defaultNodeInstanceSecurity;
  }
}

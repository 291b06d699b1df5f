/* Stand-in for the server platform (not part of ix): an action of an application, starting a process model named by
 * uuid. */
package com.torneno.suiteapi.applications;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType
public class ApplicationAction implements Serializable {
  private String name;
  private String processModelUuid;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getProcessModelUuid() {
    return processModelUuid;
  }

  public void setProcessModelUuid(String processModelUuid) {
    this.processModelUuid = processModelUuid;
  }
}

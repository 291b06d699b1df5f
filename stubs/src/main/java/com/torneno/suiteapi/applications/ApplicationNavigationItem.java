/* Stand-in for the server platform (not part of ix): a navigation item of an application, naming a page by uuid. */
package com.torneno.suiteapi.applications;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType
public class ApplicationNavigationItem implements Serializable {
  private String name;
  private String pageUuid;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPageUuid() {
    return pageUuid;
  }

  public void setPageUuid(String pageUuid) {
    this.pageUuid = pageUuid;
  }
}

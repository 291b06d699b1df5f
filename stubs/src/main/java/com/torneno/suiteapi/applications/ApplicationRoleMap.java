/* Stand-in for the server platform (not part of ix): the role map of an application, which is its content role map. */
package com.torneno.suiteapi.applications;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.ContentRoleMapAdapter;
import com.torneno.suiteapi.content.ContentRoleMap;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType
public class ApplicationRoleMap implements Serializable {
  private ContentRoleMap contentRoleMap;

  public ApplicationRoleMap() {
    this(new ContentRoleMap());
  }

  public ApplicationRoleMap(ContentRoleMap contentRoleMap) {
    this.contentRoleMap = contentRoleMap;
  }

  @XmlElement
  @XmlJavaTypeAdapter(ContentRoleMapAdapter.class)
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public ContentRoleMap getContentRoleMap() {
    return contentRoleMap;
  }

  public void setContentRoleMap(ContentRoleMap contentRoleMap) {
    this.contentRoleMap = contentRoleMap;
  }
}

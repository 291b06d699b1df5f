/* Stand-in for the server platform (not part of ix): a reference to an entity of a data store: the composite id
 * "<dataStoreId>:<entityUuid>", and in an ix package the private field "compositeUuid" "<dataStoreUuid>:<entityUuid>",
 * which ix writes by reflection. */
package com.torneno.type.external.config;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.DataStoreEntityRefBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@ComplexForeignKey(nullable = false, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = DataStoreEntityRefBinder.class)
@XmlAccessorType(XmlAccessType.FIELD)
public class DataStoreEntityRef implements Serializable {
  private String id;
  private String compositeUuid;

  public DataStoreEntityRef() {
  }

  public DataStoreEntityRef(String id) {
    this.id = id;
  }

  public static DataStoreEntityRef fromRef(com.torneno.type.refs.DataStoreEntityRef ref) {
    DataStoreEntityRef result = new DataStoreEntityRef(ref.getId());
    result.compositeUuid = ref.getUuid();
    return result;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getCompositeUuid() {
    return compositeUuid;
  }

  @Override
  public String toString() {
    return "DataStoreEntityRef[id=" + id + ", compositeUuid=" + compositeUuid + "]";
  }
}

/* Stand-in for the server platform (not part of ix): a datatype: id, qualified name, base type, list/item types, the
 * fields of a record type (instance properties) and flags (8 system, 16 importing). Naming conventions: a list type is
 * named "<scalar>?list", a deactivated type "<name>^<n>", a top-level anonymous (element) type "<element>?element". */
package com.torneno.suiteapi.type;

import com.torneno.type.DataType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import javax.xml.namespace.QName;

public class Datatype implements DataType, Serializable {
  public static final int FLAG_SYSTEM = 8;
  public static final int FLAG_IMPORTING = 16;

  private Long id;
  private QName qualifiedName;
  private Long base;
  private Long list;
  private Long typeof;
  private NamedTypedValue[] instanceProperties = new NamedTypedValue[0];
  private int flags;
  private boolean listType;

  public Datatype() {
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public QName getQualifiedName() {
    return qualifiedName;
  }

  public void setQualifiedName(QName qualifiedName) {
    this.qualifiedName = qualifiedName;
  }

  @Override
  public String getName() {
    return qualifiedName == null ? null : qualifiedName.getLocalPart();
  }

  public String getNameWithinNamespace() {
    return getName();
  }

  public Long getBase() {
    return base;
  }

  public void setBase(Long base) {
    this.base = base;
  }

  /** The id of this type's list type (null for a list type). */
  public Long getList() {
    return list;
  }

  public void setList(Long list) {
    this.list = list;
  }

  /** The id of the item type of a list type; a scalar type's own id. */
  public Long getTypeof() {
    return typeof == null ? id : typeof;
  }

  public void setTypeof(Long typeof) {
    this.typeof = typeof;
  }

  public NamedTypedValue[] getInstanceProperties() {
    return instanceProperties;
  }

  public void setInstanceProperties(NamedTypedValue[] instanceProperties) {
    this.instanceProperties = instanceProperties == null ? new NamedTypedValue[0] : instanceProperties;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public boolean hasFlag(int flag) {
    return (flags & flag) == flag;
  }

  public boolean isListType() {
    return listType;
  }

  public void setListType(boolean listType) {
    this.listType = listType;
  }

  public boolean isSystemType() {
    return hasFlag(FLAG_SYSTEM);
  }

  public static Datatype findByQName(Datatype[] datatypes, QName qualifiedName) {
    for (Datatype dt : datatypes) {
      if (dt != null && dt.getQualifiedName().equals(qualifiedName)) {
        return dt;
      }
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Datatype && Objects.equals(id, ((Datatype) o).id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "Datatype[id=" + id + ", " + qualifiedName + (listType ? ", list of " + typeof : "") + ", base=" + base + ", flags="
      + flags + (instanceProperties.length > 0 ? ", fields=" + Arrays.toString(instanceProperties) : "") + "]";
  }
}

/* Stand-in for the server platform (not part of ix): builds record datatypes (and their list types) in code. */
package com.appian.dl.cdt;

import com.google.common.collect.ImmutableList;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

public final class DatatypeBuilder {
  private final long id;
  private final List<NamedTypedValue> fields = new ArrayList<>();
  private QName qName;

  private DatatypeBuilder(long id) {
    this.id = id;
  }

  public static DatatypeBuilder recordBuilder(long id) {
    return new DatatypeBuilder(id);
  }

  public DatatypeBuilder addFields(NamedTypedValue... newFields) {
    fields.addAll(Arrays.asList(newFields));
    return this;
  }

  public DatatypeBuilder qName(QName name) {
    this.qName = name;
    return this;
  }

  public Datatype build() {
    Datatype dt = new Datatype();
    dt.setId(id);
    dt.setQualifiedName(qName);
    dt.setInstanceProperties(fields.toArray(new NamedTypedValue[0]));
    return dt;
  }

  /** A record type with the fields (names and type ids) and its list type "<name>?list". */
  public static List<Datatype> newRecordAndList(QName name, long recordId, long listId, String[] fieldNames,
      Long[] fieldTypes) {
    DatatypeBuilder b = recordBuilder(recordId).qName(name);
    for (int i = 0; i < fieldNames.length; i++) {
      b.addFields(new NamedTypedValue(fieldNames[i], fieldTypes[i]));
    }
    Datatype record = b.build();
    record.setList(listId);
    Datatype list = new Datatype();
    list.setId(listId);
    list.setQualifiedName(new QName(name.getNamespaceURI(), name.getLocalPart() + "?list"));
    list.setTypeof(recordId);
    list.setListType(true);
    return ImmutableList.of(record, list);
  }
}

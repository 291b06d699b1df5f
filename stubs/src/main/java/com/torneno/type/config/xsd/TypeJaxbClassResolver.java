/* Stand-in for the server platform (not part of ix): the qualified name of the datatype whose values a Java class holds
 * (the class's @XmlType, or for the reference classes the datatype they refer to). */
package com.torneno.type.config.xsd;

import com.torneno.record.domain.RecordType;
import com.torneno.type.ExtendedTypeServiceImpl;
import com.torneno.type.refs.DataStoreEntityRef;
import com.torneno.type.refs.DatatypeRef;
import com.torneno.type.refs.DocumentRefImpl;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.ProcessModelRefImpl;
import com.torneno.type.refs.RecordTypeRefImpl;
import com.torneno.type.refs.UserRef;
import com.torneno.uicontainer.TaskReportRefImpl;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

public final class TypeJaxbClassResolver {
  private static final Map<Class<?>, String> REF_TYPES = ImmutableMap.<Class<?>, String>builder()
    .put(DocumentRefImpl.class, "CollaborationDocument").put(ProcessModelRefImpl.class, "ProcessModel")
    .put(RecordType.class, "RecordType").put(RecordTypeRefImpl.class, "RecordType").put(GroupRef.class, "Group").put(UserRef.class, "User")
    .put(DatatypeRef.class, "Datatype").put(DataStoreEntityRef.class, "DataStoreEntity")
    .put(TaskReportRefImpl.class, "TaskReport").build();

  private TypeJaxbClassResolver() {
  }

  public static QName getQName(Class<?> c) {
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      String name = REF_TYPES.get(k);
      if (name != null) {
        return new QName(ExtendedTypeServiceImpl.NS, name);
      }
      XmlType xmlType = k.getAnnotation(XmlType.class);
      if (xmlType != null && !"##default".equals(xmlType.namespace())) {
        return new QName(xmlType.namespace(), xmlType.name());
      }
    }
    throw new IllegalArgumentException("No datatype is known for " + c.getName());
  }
}

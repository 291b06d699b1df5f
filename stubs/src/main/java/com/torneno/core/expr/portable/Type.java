/* Stand-in for the server platform (not part of ix): the expression engine's handle on a datatype, known by id or by
 * qualified name; the other half is looked up in the type service when first asked for. Equal by datatype id. */
package com.torneno.core.expr.portable;

import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;

import java.util.Objects;

import javax.xml.namespace.QName;

public final class Type {
  public static final Type ADMINISTERED_PROPERTY = new Type(AppianTypeLong.ADMINISTERED_PROPERTY, null);
  public static final Type APPLICATION = new Type(AppianTypeLong.APPLICATION, null);
  public static final Type COMMUNITY = new Type(AppianTypeLong.COMMUNITY, null);
  public static final Type CONTENT_CONSTANT = new Type(AppianTypeLong.CONTENT_CONSTANT, null);
  public static final Type CONTENT_FREEFORM_RULE = new Type(AppianTypeLong.CONTENT_FREEFORM_RULE, null);
  public static final Type DATA_SOURCE = new Type(AppianTypeLong.DATA_SOURCE, null);
  public static final Type DATA_STORE = new Type(AppianTypeLong.DATA_STORE, null);
  public static final Type DATATYPE = new Type(AppianTypeLong.DATATYPE, null);
  public static final Type DOCUMENT = new Type(AppianTypeLong.DOCUMENT, null);
  public static final Type EXTERNAL_SYSTEM_ID = new Type(AppianTypeLong.EXTERNAL_SYSTEM_ID, null);
  public static final Type FOLDER = new Type(AppianTypeLong.FOLDER, null);
  public static final Type FORUM = new Type(AppianTypeLong.FORUM, null);
  public static final Type GROUP = new Type(AppianTypeLong.GROUP, null);
  public static final Type GROUP_TYPE = new Type(AppianTypeLong.GROUP_TYPE, null);
  public static final Type KNOWLEDGE_CENTER = new Type(AppianTypeLong.KNOWLEDGE_CENTER, null);
  public static final Type PAGE = new Type(AppianTypeLong.PAGE, null);
  public static final Type PORTLET = new Type(AppianTypeLong.PORTLET, null);
  public static final Type PROCESS_MODEL = new Type(AppianTypeLong.PROCESS_MODEL, null);
  public static final Type PROCESS_MODEL_FOLDER = new Type(AppianTypeLong.PROCESS_MODEL_FOLDER, null);
  public static final Type QUERY_RULE = new Type(AppianTypeLong.QUERY_RULE, null);
  public static final Type RECORD_TYPE_ID = new Type(AppianTypeLong.RECORD_TYPE_ID, null);
  public static final Type RULE_FOLDER = new Type(AppianTypeLong.RULE_FOLDER, null);
  public static final Type SITE = new Type(AppianTypeLong.SITE, null);
  public static final Type TEMPO_REPORT = new Type(AppianTypeLong.TEMPO_REPORT, null);
  public static final Type WEB_API = new Type(AppianTypeLong.WEB_API, null);

  private Long typeId;
  private QName qname;

  private Type(Long typeId, QName qname) {
    this.typeId = typeId;
    this.qname = qname;
  }

  public static Type getType(QName qname) {
    return new Type(null, qname);
  }

  public synchronized Long getTypeId() {
    if (typeId == null) {
      typeId = datatype().getId();
    }
    return typeId;
  }

  public synchronized QName getQName() {
    if (qname == null) {
      qname = datatype().getQualifiedName();
    }
    return qname;
  }

  public String getTypeName() {
    return getQName().getLocalPart();
  }

  private Datatype datatype() {
    TypeService ts = ServiceLocator.getTypeService(ServiceContextFactory.getAdministratorServiceContext());
    Datatype dt;
    try {
      dt = typeId != null ? ts.getType(typeId) : ts.getTypeByQualifiedName(qname);
    } catch (Exception e) {
      throw new IllegalStateException("No datatype " + (typeId != null ? typeId : qname), e);
    }
    if (dt == null) {
      throw new IllegalStateException("No datatype " + (typeId != null ? typeId : qname));
    }
    return dt;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Type && Objects.equals(((Type) o).getTypeId(), getTypeId());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getTypeId());
  }

  @Override
  public String toString() {
    return "Type[" + (typeId != null ? typeId : qname) + "]";
  }
}

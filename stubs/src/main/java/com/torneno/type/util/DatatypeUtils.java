/* Stand-in for the server platform (not part of ix): datatype helpers, built on the naming conventions of Datatype
 * ("?list", "^<n>" for deactivated versions, "?scalar" for the item type of an XSD list, "?element" for a top-level
 * anonymous type, "?anon" for a nested anonymous type). */
package com.torneno.type.util;

import com.torneno.record.domain.RecordTypeManager;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.ExtendedTypeServiceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public final class DatatypeUtils {
  private static final String LIST = "?list";
  private static final String SCALAR = "?scalar";
  private static final String ELEMENT = "?element";
  private static final String ANONYMOUS = "?anon";

  private DatatypeUtils() {
  }

  public static ExtendedTypeService getAdministratorTypeService() {
    return (ExtendedTypeService) ServiceLocator.getService(ServiceContextFactory.getAdministratorServiceContext(),
      "extended-type-service");
  }

  public static Long getRecordTypeTypeId() {
    return RecordTypeManager.getInstance().getRecordTypeId();
  }

  public static Datatype getDatatype(Long id, ServiceContext sc) {
    return ServiceLocator.getTypeService(sc).getType(id);
  }

  public static Datatype getItemsDatatype(Datatype listDatatype, TypeService ts) {
    return ts.getType(listDatatype.getTypeof());
  }

  public static List<Datatype> getListDatatypes(List<Datatype> scalars, TypeService ts) {
    List<Datatype> result = new ArrayList<>();
    for (Datatype dt : scalars) {
      if (dt.getList() != null) {
        result.add(ts.getType(dt.getList()));
      }
    }
    return result;
  }

  public static List<QName> getDatatypeQNames(List<Long> ids, TypeService ts) {
    List<QName> result = new ArrayList<>();
    for (Long id : ids) {
      result.add(ts.getType(id).getQualifiedName());
    }
    return result;
  }

  public static List<Long> getDatatypeIds(Collection<Datatype> datatypes) {
    List<Long> result = new ArrayList<>();
    for (Datatype dt : datatypes) {
      result.add(dt.getId());
    }
    return result;
  }

  public static List<Long> removeSystemTypeIds(Set<Long> ids, TypeService ts) {
    List<Long> result = new ArrayList<>();
    for (Long id : ids) {
      if (!ts.getType(id).isSystemType()) {
        result.add(id);
      }
    }
    return result;
  }

  public static QName valueOf(String qualifiedName) {
    return QName.valueOf(qualifiedName);
  }

  public static boolean isDeactivated(Datatype dt) {
    return dt.getName().indexOf('^') >= 0;
  }

  public static QName getOriginalQNameForDeactivatedType(Datatype dt) {
    return valueOf(getOriginalQNameIfDeactivated(dt.getQualifiedName().toString()));
  }

  /** "{ns}Name^2" (or "{ns}Name^2?list") gives "{ns}Name"; other names are kept. */
  public static String getOriginalQNameIfDeactivated(String qualifiedName) {
    int i = qualifiedName.lastIndexOf('^');
    return i < 0 || i < qualifiedName.lastIndexOf('}') ? qualifiedName : qualifiedName.substring(0, i);
  }

  /** "{ns}Name?list" gives "{ns}Name", unless the type is deactivated. */
  public static String getScalarQNameIfNonDeactivatedList(String qualifiedName) {
    boolean deactivated = !getOriginalQNameIfDeactivated(qualifiedName).equals(qualifiedName);
    return !deactivated && qualifiedName.endsWith(LIST) ? qualifiedName.substring(0, qualifiedName.length() - LIST.length())
      : qualifiedName;
  }

  public static Datatype getActiveTypeForDeactivatedType(Datatype dt, ExtendedTypeService ts) {
    return ts.getTypeByQualifiedName(getOriginalQNameForDeactivatedType(dt));
  }

  public static boolean isAnonymousType(Datatype dt) {
    return dt.getName().contains(ANONYMOUS);
  }

  public static boolean isTopLevelAnonymousType(QName qualifiedName) {
    return qualifiedName.getLocalPart().endsWith(ELEMENT);
  }

  public static QName getOriginalQNameForTopLevelAnonymousType(QName qualifiedName) {
    String local = qualifiedName.getLocalPart();
    return new QName(qualifiedName.getNamespaceURI(), local.substring(0, local.length() - ELEMENT.length()));
  }

  public static boolean isXsdListScalarType(Datatype dt, TypeService ts) {
    return dt.getName().endsWith(SCALAR);
  }

  public static boolean isKeyType(Datatype dt) {
    ExtendedTypeService ts = getAdministratorTypeService();
    Long kind = ExtendedTypeServiceImpl.kindOf(dt.getId(), ts);
    return AppianTypeLong.INTEGER_KEY.equals(kind) || AppianTypeLong.STRING_KEY.equals(kind);
  }
}

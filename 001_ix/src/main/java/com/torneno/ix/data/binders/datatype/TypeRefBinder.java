/*
 * Translates the datatype reference in a TypeRef between a local numeric id and a QName stored in
 * its uuid field. On export, bindLocalIdsToUuids loads the datatype, records it in the DATATYPE
 * export binding through bindNotNull and writes the chosen QName back. On import,
 * bindUuidsToLocalIds reads that QName and resolves it to an id through the import binding.
 * Dry-run imports can also resolve names ending in "?list" or "?scalar" through their base
 * datatype.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.common.ClassUtils;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.BindingOptions;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeRef;
import com.torneno.type.config.xsd.XmlSchemaTypeMappings;
import com.torneno.type.util.DatatypeUtils;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;

public class TypeRefBinder implements CustomBinder< TypeRef > {

  /**
   * Name of the declared TypeRef field that getUuidOrException and setUuid read and write by
   * reflection.
   */
  static final String UUID_FIELD_NAME = "uuid";

  @Override
  public final void bindLocalIdsToUuids(TypeRef typeRef, ExportBindingMap bindings, BindingOptions opts, ServiceContext sc, List< Diagnostic > d) throws UnresolvedException {
    Long datatypeId = typeRef.getId();
    // A missing id fails at once with IllegalStateException instead of being looked up.
    if (datatypeId == null) {
      throw new IllegalStateException("The id of a \"" + TypeRef.class.getSimpleName() + "\" " + "instance must not be blank");
    }
    TypeService ts = ServiceLocator.getTypeService(sc);
    QName datatypeUuid = bindNotNull(datatypeId, bindings.get(Type.DATATYPE), d, ts);
    setUuid(typeRef, datatypeUuid);
  }

  @Override
  public final void bindUuidsToLocalIds(TypeRef typeRef, ImportBindingMap bindings, BindingOptions opts, ServiceContext sc, List< Diagnostic > d) throws UnresolvedException {
    QName datatypeUuid = getUuidOrException(typeRef);
    TypeService ts = ServiceLocator.getTypeService(sc);
    Long datatypeId = findNotNull(datatypeUuid, bindings, d, ts);
    typeRef.setId(datatypeId);
  }

  /**
   * The datatype is recorded in the export binding before the name is chosen, so binding and
   * deactivation warnings happen even for datatypes mapped to an XML Schema type. The result is
   * that XSD type when one exists, otherwise the qualified name with any "^" suffix removed.
   */
  protected final QName bindNotNull(Long datatypeId, Binding< Long, QName > exportBinding, List< Diagnostic > diagnostics, TypeService ts) throws UnresolvedException {
    Datatype datatype = DatatypeUtils.getDatatype(datatypeId, ts);
    bindNotNull(datatype, exportBinding, diagnostics, ts);
    QName xsdSchemaType = XmlSchemaTypeMappings.getXsType(datatypeId);
    if (xsdSchemaType != null) {
      return xsdSchemaType;
    } else {
      return getNonDeactivatedQName(datatype.getQualifiedName());
    }
  }

  /**
   * Cuts the local part at its first "^" and keeps the namespace, so local part "Order^2" becomes
   * "Order"; a name without "^" is returned unchanged.
   */
  public static QName getNonDeactivatedQName(QName datatypeQName) {
    String localPart = datatypeQName.getLocalPart();
    int indx = localPart.indexOf("^");
    if (indx != -1) {
      datatypeQName = new QName(datatypeQName.getNamespaceURI(), localPart.substring(0, indx));
    }
    return datatypeQName;
  }

  /**
   * A datatype with flag 8 returns without a binding or warning. A deactivated datatype is still
   * bound, but it adds a WARN diagnostic naming its current and original qualified names. For a
   * list type, the item datatype's id is bound instead of the list's own id.
   */
  protected void bindNotNull(Datatype datatype, Binding< Long, QName > exportBinding, List< Diagnostic > diagnostics, TypeService ts) throws UnresolvedException {
    if (datatype.hasFlag(8)) {
      return;
    }
    if (DatatypeUtils.isDeactivated(datatype)) {
      ValidationItem vi = new ValidationItem(ValidationCode.IX_DEACTIVATED_TYPE_REF, new Object[] { datatype.getQualifiedName(), DatatypeUtils.getOriginalQNameForDeactivatedType(datatype) });
      diagnostics.add(new Diagnostic(Diagnostic.Level.WARN, vi));
    }
    if (datatype.isListType()) {
      datatype = DatatypeUtils.getItemsDatatype(datatype, ts);
    }
    exportBinding.bindNotNull(datatype.getId());
  }

  protected Long findNotNull(QName datatypeQName, ImportBindingMap bindings, List< Diagnostic > diagnostics, TypeService ts) throws UnresolvedException {
    Binding< QName, Long > importBinding = bindings.get(Type.DATATYPE);
    // Only an ImportDriver in dry-run mode uses the suffix-aware lookup. Every other binding map
    // goes straight to the DATATYPE import binding.
    if (bindings instanceof ImportDriver && ((ImportDriver) bindings).isDryRun()) {
      // During a dry run, a reference to the list or scalar type of a datatype is resolved
      // through the original datatype, and the resulting id is added to the resolved map.
      ImportDriver importDriver = (ImportDriver) bindings;
      Map< QName, Long > resolvedMap = importDriver.getResolved().get(Type.DATATYPE);
      return findNotNullForDryRun(datatypeQName, importBinding, diagnostics, ts, resolvedMap);
    }
    return findNotNull(datatypeQName, importBinding, diagnostics, ts);
  }

  protected Long findNotNull(QName datatypeQName, Binding< QName, Long > importBinding, List< Diagnostic > diagnostics, TypeService ts) throws UnresolvedException {
    return importBinding.bindNotNull(datatypeQName);
  }

  protected Long findNotNullForDryRun(QName datatypeQName, Binding< QName, Long > importBinding, List< Diagnostic > diagnostics, TypeService ts, Map< QName, Long > resolvedMap)
      throws UnresolvedException {
    QName safeToFindQName;
    Long datatypeId;
    // For "{ns}Order?list", the base name "{ns}Order" is resolved, then the id of its list
    // datatype is taken and recorded in resolvedMap under the full suffixed name.
    if ((safeToFindQName = removeSuffix(datatypeQName, "?list")) != null) {
      Long itemDatatypeId = findNotNull(safeToFindQName, importBinding, diagnostics, ts);
      datatypeId = DatatypeUtils.getDatatype(itemDatatypeId, ts).getList();

      resolvedMap.put(datatypeQName, datatypeId);
    } else if ((safeToFindQName = removeSuffix(datatypeQName, "?scalar")) != null) {
      Long xsdListDatatypeId = findNotNull(safeToFindQName, importBinding, diagnostics, ts);
      datatypeId = DatatypeUtils.getDatatype(xsdListDatatypeId, ts).getTypeof();

      resolvedMap.put(datatypeQName, datatypeId);
    } else {
      datatypeId = findNotNull(datatypeQName, importBinding, diagnostics, ts);
    }
    return datatypeId;
  }

  /**
   * Returns null when the local part lacks the suffix, and the caller uses that as its test.
   * lastIndexOf strips only the final occurrence, so "a?list?list" becomes "a?list".
   */
  private QName removeSuffix(QName qName, String suffix) {
    String localPart = qName.getLocalPart();
    if (localPart.endsWith(suffix)) {
      return new QName(qName.getNamespaceURI(), localPart.substring(0, localPart.lastIndexOf(suffix)));
    } else {
      return null;
    }
  }

  /**
   * A null, empty or whitespace-only uuid field throws IllegalStateException; otherwise
   * DatatypeUtils.valueOf parses the string into a QName.
   */
  public static QName getUuidOrException(TypeRef ref){
    String datatypeQNameString = (String) ClassUtils.getDeclaredFieldValue(ref, UUID_FIELD_NAME);
    if (StringUtils.isBlank(datatypeQNameString)) {
      throw new IllegalStateException("The uuid of a \"" + TypeRef.class.getSimpleName() + "\" " + " instance must not be blank");
    }
    return DatatypeUtils.valueOf(datatypeQNameString);
  }

  /**
   * Stores QName.toString(), the "{namespace}localPart" form, in the uuid field.
   */
  public static void setUuid(TypeRef ref, QName uuid) {
    ClassUtils.setDeclaredField(ref, UUID_FIELD_NAME, uuid.toString());
  }
}

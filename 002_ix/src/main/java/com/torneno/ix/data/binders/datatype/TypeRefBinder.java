package com.torneno.ix.data.binders.datatype;

import com.torneno.common.ClassUtils;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.TypeRef;
import com.torneno.type.config.xsd.XmlSchemaTypeMappings;
import com.torneno.type.util.DatatypeUtils;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;

/**
 * Handles binding of TypeRef objects.
 * Subclass this if you want to provide custom behavior for how the TypeRef binder should behave.
 */
public class TypeRefBinder implements CustomBinder<TypeRef> {
  
  /**
   * @param md The meta data for the field that references the type
   * @param bindings The set of export bindings (long -> QName).
   * @param d a reference to the diagnostic list -- any diagnostic messages will be accumulated in this list and returned to the caller.
   */
  @Override
  public final void bindLocalIdsToUuids(final TypeRef typeRef, final ReferenceContext md, final ExportBindingMap bindings, 
      final ServiceContext sc, final List<Diagnostic> d) throws UnresolvedException {
    Long datatypeId =  typeRef.getId();
    if (datatypeId == null) {
      throw new IllegalStateException(new StringBuilder()
          .append("The id of a \"")
          .append(TypeRef.class.getSimpleName())
          .append("\" ")
          .append("instance must not be blank")
          .toString());        
    }
    TypeService ts = ServiceLocator.getTypeService(sc);    
    QName datatypeUuid = bindReference(datatypeId, md, bindings.get(Type.DATATYPE), d, ts);
    setUuid(typeRef, datatypeUuid);
  }
  
  @Override
  public final void bindUuidsToLocalIds(final TypeRef typeRef, final ReferenceContext md, final ImportBindingMap bindings,
      final ServiceContext sc, final List<Diagnostic> d) throws UnresolvedException {
    QName datatypeUuid = getUuidOrException(typeRef);
    TypeService ts = ServiceLocator.getTypeService(sc);    
    Long datatypeId = findReference(datatypeUuid, md, bindings, d, ts);
    typeRef.setId(datatypeId);
  }
  
  @Override
  public void extractReferences(TypeRef typeRef, ReferenceContext md, ExtractReferencesContext ctx) {
    Long datatypeId = typeRef.getId();
    if (datatypeId == null) {
      return;
    }
    extractReference(datatypeId, md, ctx);
  }
  
  public void extractReference(Long datatypeId, ReferenceContext md, ExtractReferencesContext ctx) {
    TypeService ts = ServiceLocator.getTypeService(ctx.getSc());
    
    Datatype datatype;
    try {
      datatype = ts.getType(datatypeId);
    } 
    catch (InvalidTypeException e) {
      return;
    }
    
    extractReference(datatype, md, ctx, ts);
  }
  
  void extractReference(Datatype datatype, ReferenceContext md, ExtractReferencesContext ctx, TypeService ts) {
    if (datatype.hasFlag(8)) {
      return;
    }
    
    if (datatype.isListType()) {
      datatype = DatatypeUtils.getItemsDatatype(datatype, ts);
    }
    
    ctx.add(ObjectReference.builder(md, Type.DATATYPE).buildWithToId(datatype.getId()));
  }

  
  /**
   * Binds the datatype with the given id and converts the id to a name, adding a diagnostic if the type is deactivated
   * @param datatypeId The id of the datatype 
   * @param exportBinding The binding to add to
   * @param diagnostics a reference to the diagnostic list -- any diagnostic messages will be accumulated in this list and returned to the caller.
   * @return The XML schema name of the type if there is one, otherwise the type's name without any deactivation suffix.
   */
  protected final QName bindReference(final Long datatypeId, final ReferenceContext md, final Binding<Long, QName> exportBinding, 
      final List<Diagnostic> diagnostics, TypeService ts) throws UnresolvedException {
    Datatype datatype = ts.getType(datatypeId);
    bindReference(datatype, md, exportBinding, diagnostics, ts);

    QName xsdSchemaType = XmlSchemaTypeMappings.getXsType(datatypeId);
    if(xsdSchemaType != null) {
      return xsdSchemaType;
    }
    return getNonDeactivatedQName(datatype.getQualifiedName());
  }
  
  /**
   * If the qName given is for a deactivated type, it returns a QName of the type that was renamed during deactivation.
   * If it is not a deactivated type, the qName is returned.
   * 
   * @param datatypeQName - The qName of the datatype
   * @return QName - the qName
   */
  public static QName getNonDeactivatedQName(QName datatypeQName) {
    String localPart = datatypeQName.getLocalPart();
    int indx = localPart.indexOf("^");
    if (indx != -1) {
      datatypeQName = new QName(datatypeQName.getNamespaceURI(), localPart.substring(0, indx));
    }
    return datatypeQName;
  }
  
  protected void bindReference(Datatype datatype, final ReferenceContext md, final Binding<Long, QName> exportBinding, 
      final List<Diagnostic> diagnostics, TypeService ts) throws UnresolvedException {

    if (datatype.hasFlag(8)) {
      // Datatypes with this flag are not added to the binding.
      return;
    }    

    if (DatatypeUtils.isDeactivated(datatype)) {
      // For deactivated types, add a warning diagnostic
      ValidationItem vi = new ValidationItem(ValidationCode.IX_DEACTIVATED_TYPE_REF, new Object[] { 
          datatype.getQualifiedName(), DatatypeUtils.getOriginalQNameForDeactivatedType(datatype)});
      diagnostics.add(new Diagnostic(Diagnostic.Level.WARN, vi));
    }

    if (datatype.isListType()) {
      // If the type that is being referenced is a list, make sure to reference the actual type being listed
      datatype = DatatypeUtils.getItemsDatatype(datatype, ts);
    }
    
    exportBinding.bindReference(datatype.getId(), md);
  }
  
  /**
   * Converts the datatype name given to a datatype ID, using the dry run lookup when the import is a dry run.
   * @param datatypeQName -- the name to search for
   * @param bindings -- a collection of bindings to use for the lookup.
   * @param diagnostics -- a reference to the diagnostic list -- any diagnostic messages will be accumulated in this list and returned to the caller.
   * @return the datatype id.
   * @throws UnresolvedException if the datatype name can't be resolved.
   */
  protected Long findReference(QName datatypeQName, final ReferenceContext md, final ImportBindingMap bindings, 
      List<Diagnostic> diagnostics, TypeService ts) throws UnresolvedException {
    
    Binding<QName, Long> importBinding = bindings.get(Type.DATATYPE);
    
    if (bindings instanceof ImportDriver && ((ImportDriver) bindings).isDryRun()) {
      ImportDriver importDriver = (ImportDriver)bindings;
      Map<QName, Long> resolvedMap = importDriver.getResolved().get(Type.DATATYPE);
      return findReferenceForDryRun(datatypeQName, md, importBinding, diagnostics, ts, resolvedMap);
    }
    
    return findReference(datatypeQName, md, importBinding, diagnostics, ts);
  }
  
  protected Long findReference(QName datatypeQName, final ReferenceContext md, final Binding<QName, Long> importBinding, 
      List<Diagnostic> diagnostics, TypeService ts) throws UnresolvedException {
    return importBinding.bindReference(datatypeQName, md);
  }

  /**
   * Finds reference for dry run import. Names ending in "?list" or "?scalar" are resolved through their
   * base type, and the result is recorded in the resolved map.
   */
  protected Long findReferenceForDryRun(QName datatypeQName, final ReferenceContext md,
      final Binding<QName, Long> importBinding, List<Diagnostic> diagnostics, TypeService ts,
      Map<QName, Long> resolvedMap) throws UnresolvedException {
    Long datatypeId;
    QName safeToFindQName;
    if ((safeToFindQName = removeSuffix(datatypeQName, "?list")) != null) {
      Long itemDatatypeId = findReference(safeToFindQName, md, importBinding, diagnostics, ts);
      datatypeId = ts.getType(itemDatatypeId).getList();
      resolvedMap.put(datatypeQName, datatypeId);
    } else if ((safeToFindQName = removeSuffix(datatypeQName, "?scalar")) != null) {
      Long xsdListDatatypeId = findReference(safeToFindQName, md, importBinding, diagnostics, ts);
      datatypeId = ts.getType(xsdListDatatypeId).getTypeof();
      resolvedMap.put(datatypeQName, datatypeId);
    } else {
      datatypeId = findReference(datatypeQName, md, importBinding, diagnostics, ts);
    }

    return datatypeId;
  }
  
  private QName removeSuffix(QName qName, String suffix) {
    String localPart = qName.getLocalPart();
    if (localPart.endsWith(suffix)) {
      return new QName(qName.getNamespaceURI(), localPart.substring(0, localPart.lastIndexOf(suffix)));
    }
    return null;
 }
  
  public static QName getUuidOrException(final TypeRef ref) {
    String datatypeQNameString = (String)ClassUtils.getDeclaredFieldValue(ref, "uuid");  

    if (StringUtils.isBlank(datatypeQNameString)) {
      throw new IllegalStateException(new StringBuilder()
          .append("The uuid of a \"")
          .append(TypeRef.class.getSimpleName())
          .append("\" ")
          .append(" instance must not be blank")
          .toString());        
    }

    return DatatypeUtils.valueOf(datatypeQNameString);  
  }

  public static void setUuid(final TypeRef ref, final QName uuid) {
    ClassUtils.setDeclaredField(ref, "uuid", uuid.toString());
  }

  static final String UUID_FIELD_NAME = "uuid";
}

/*
 * Moves one datatype between a running system and an export package as an XSD schema DOM. On
 * export, populate builds the schema DOM for the stored type and records the types it references.
 * bindIds then rewrites embedded expressions to their external form and binds each reference. On
 * import, findIds internalizes those expressions and parses the DOM into an XSD model through a
 * locator that resolves references. It also gathers the referenced and missing ids that create,
 * update and updateIncomplete later pass to the XSD importer, so findIds must run before any step
 * that reads xsdSchema.
 */
package com.torneno.ix.data;

import com.torneno.common.TokenResolver;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedError;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.data.binders.ExpressionBinderHelper;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.BindingOptions;
import com.torneno.ix.xml.IxPackageAccessor;
import com.torneno.ix.xml.adapters.DatatypeHaulAdapter;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.config.ImportResult;
import com.torneno.suiteapi.type.exceptions.ImportException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.DeactivatedTypeException;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.config.xsd.DatatypeXsdHelper;
import com.torneno.type.config.xsd.SchemaFactory;
import com.torneno.type.config.xsd.XsdImporter;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.model.DatatypeModelRepositoryProviderImpl;
import com.torneno.type.util.DatatypeUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.custommonkey.xmlunit.Diff;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.util.XSDSchemaLocator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the per-package state for one datatype; the adapter named here controls how it is written
 * to and read from XML, and XmlTransient keeps getRawXsdSchema out of direct binding.
 */
@XmlJavaTypeAdapter(DatatypeHaulAdapter.class)
public class DatatypeHaul extends Haul<Long, QName> {
  
  private static final Logger LOG = Logger.getLogger(DatatypeHaul.class);

  private static final Type<DatatypeHaul, Long, QName> TYPE = Type.DATATYPE;

  /**
   * Qualified name of the datatype; set by populate, findIds and updateIncomplete, and used both
   * as the display name and as the key for finding the imported type.
   */
  protected QName uuid;
  /**
   * Filled by populate on export or through setRawXsdSchema before import; expression text inside
   * it is edited in place, because bindExpressions and findExpressions walk its owner document.
   */
  protected Element rawXsdSchema;
  /**
   * Parsed model built by findIds, or a one-type placeholder schema after a circular reference;
   * create, updateIncomplete and createEcoreModel hand it to the importer.
   */
  protected XSDSchema xsdSchema;
  /**
   * Referenced datatypes in first-seen order with duplicates dropped; repeated populate calls add
   * to it rather than replace it.
   */
  protected final Set<Datatype> exportableReferences = new LinkedHashSet<Datatype>();
  /**
   * Set by findIds when it substitutes the placeholder schema; create then skips completion.
   */
  protected boolean isPlaceHolder;
  /**
   * Ids the locator resolved during findIds; left empty when a placeholder is used, and passed to
   * every importer call.
   */
  protected final Set<Long> referencedDatatypeIds = new LinkedHashSet<Long>();
  /**
   * Ids the locator reported as lacking an XSD; they feed a warning in findIds and are passed to
   * the importer.
   */
  protected final Set<Long> missingEcoreDatatypeIds = new LinkedHashSet<Long>();
  
  private static final BindingOptions EXPR_BINDINGS_OPTIONS = new BindingOptions(true, true);

  protected static final IxPackageAccessor ixPackageAccessor = IxPackageAccessor.INSTANCE;
  
  /**
   * Null until a uuid is set; otherwise the QName string form, e.g. "{ns}Person" for namespace ns
   * and local part Person.
   */
  @Override
  public LocaleString getName() {
    return uuid == null ? null : new LocaleString(uuid.toString());
  }
  
  public void setRawXsdSchema(Element rawXsdSchema) {
    this.rawXsdSchema = rawXsdSchema;
  }
  
  @XmlTransient
  public Element getRawXsdSchema() {
    return rawXsdSchema;
  }
  
  /**
   * Rejects unsupported or anonymous types, and deactivated types, before any schema work; the
   * names in those exceptions come from the type as first loaded.
   */
  @Override
  protected void populate(ServiceManager manager, ServiceContext sc, Long id, QName uuid, ExportDriver driver) throws AppianException {
    this.uuid = uuid;
    TypeService ts = ServiceLocator.getTypeService(sc);
    Datatype datatype = ts.getType(id);
    if (!isExportSupported(datatype, ts) || DatatypeUtils.isAnonymousType(datatype)) {
      throw new DatatypeExportNotSupportedException(datatype.getQualifiedName());
    }
    if (DatatypeUtils.isDeactivated(datatype)) { // Abort export of deactivated
      throw new DeactivatedTypeException(datatype.getQualifiedName());
    }
    // An XSD list scalar type is swapped for the type its getList id names, so the schema and its
    // references come from that type while uuid stays as given.
    if (DatatypeUtils.isXsdListScalarType(datatype, ts)) {
      datatype = ts.getType(datatype.getList());
    }
    DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);
    DatatypeXsdHelper datatypeXsdHelper = new DatatypeXsdHelper(datatype, ts, dtmRepoProvider);    
    exportableReferences.addAll(datatypeXsdHelper.getXsdReferences());
    rawXsdSchema = datatypeXsdHelper.getXsdSchemaDom();
  }
  
  @Override
  protected void bindIds(ServiceContext sc, Long id, QName uuid, ExportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    // The search runs over the whole owner document, not just the schema element.
    Document root = rawXsdSchema.getOwnerDocument();
    bindExpressions(root, bindings, sc);
    
    Binding<Long, QName> exportBinding = bindings.get(TYPE);
    for (Datatype ixReference : exportableReferences) {
      if (DatatypeUtils.isDeactivated(ixReference)) {
        diagnostics.add(TYPE, id, uuid, new Diagnostic(Diagnostic.Level.WARN, new ValidationItem(ValidationCode.IX_DEACTIVATED_TYPE_REF, uuid, ixReference.getQualifiedName(), DatatypeUtils.getOriginalQNameForDeactivatedType(ixReference))));
      }
      Long ixReferenceId = ixReference.getId();
      exportBinding.bind(ixReferenceId);
    }
  }
  
  /**
   * Replaces each expression node's text with the externalized form, passing the export bindings,
   * the shared options and an empty string array; an empty node list leaves the document
   * unchanged.
   */
  protected void bindExpressions(Document root, ExportBindingMap bindings, ServiceContext sc) throws UnresolvedException {
    NodeList expressionNodes = getExpressionNodes(root);
    int size = expressionNodes.getLength();
    for(int i = 0; i < size; i++) {
      final Node exprNode = expressionNodes.item(i);
      String iExpression = exprNode.getTextContent();
      String eExpression = ExpressionBinderHelper.externalizeExpression(iExpression, bindings,
          EXPR_BINDINGS_OPTIONS, sc, true, new String[0]);
      exprNode.setTextContent(eExpression);
    }
  }
  
  @Override
  protected void findIds(ServiceContext sc, QName uuid, Long id, ImportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    this.uuid = uuid;
    TypeService ts = ServiceLocator.getTypeService(sc);
    DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);
    IxXsdSchemaLocator xsdSchemaLocator = getIxXsdSchemaLocator(bindings.get(TYPE), ts, dtmRepoProvider);
    try {
      Document root = rawXsdSchema.getOwnerDocument();
      // Internalizing before parsing means the parsed model carries the internal expression form.
      findExpressions(root, bindings, sc);
      xsdSchema = SchemaFactory.getSchema(root, new XSDSchemaLocator[] {xsdSchemaLocator});
      // Annotations are stripped only from components directly contained in this schema.
      purgeAppInfoXsdAnnotations(xsdSchema);
    } catch (AppianRuntimeException e) {
      throw e.toAppianException();
    } catch (Exception e) {
      throw new AppianException(e);
    } catch (UnresolvedError e) {
      throw e.getUnresolvedException();
    } 
    
    // After a circular reference the parsed model is discarded for an empty placeholder type of
    // the same name, and no referenced or missing ids are kept.
    if (xsdSchemaLocator.isCircularReferencesDetected()) {
      xsdSchema = getXsdSchemaPlaceHolder(uuid);
      isPlaceHolder = true;
    }
    else {
      referencedDatatypeIds.addAll(xsdSchemaLocator.getResolvedDatatypeIds());
      if (xsdSchemaLocator.isXsdIncomplete()) {
        missingEcoreDatatypeIds.addAll(xsdSchemaLocator.getmissingEcoreDatatypeIds());
        DataConfiguration dc = ConfigurationFactory.getConfiguration(DataConfiguration.class);
        // Missing ids are recorded either way, but the warning listing their names is added only
        // when a primary data source is configured.
        if (dc.isPrimaryDataSourceConfigured()) {
          List<QName> datatypeQNamesWithMissingXsd = DatatypeUtils.getDatatypeQNames(new ArrayList<Long>(missingEcoreDatatypeIds), ts);
          diagnostics.add(TYPE, uuid, id, new Diagnostic(Diagnostic.Level.WARN, new ValidationItem(ValidationCode.IX_TYPE_XSD_NOT_AVAILABLE, uuid, datatypeQNamesWithMissingXsd)));
        }
      }
      Set<QName> globalTypeAndElementNames = getGlobalTypeAndElementNames(xsdSchema);
      // Counts distinct top-level names: complexType Person and element Person in one namespace
      // give a single QName and no warning, while Person plus Address give two and a warning.
      if (globalTypeAndElementNames.size() > 1) {
        diagnostics.add(TYPE, uuid, id, new Diagnostic(Diagnostic.Level.WARN, new ValidationItem(ValidationCode.IX_MULTIPLE_TYPES_IN_XSD, uuid, globalTypeAndElementNames)));
      }
    }
  }

  /**
   * Mirror of bindExpressions for import: each node's text is replaced by its internalized form
   * using the import bindings.
   */
  protected void findExpressions(Document root, ImportBindingMap bindings, ServiceContext sc) throws UnresolvedException {
    NodeList expressionNodes = getExpressionNodes(root);
    int size = expressionNodes.getLength();
    for(int i = 0; i < size; i++) {
      final Node exprNode = expressionNodes.item(i);
      String eExpression = exprNode.getTextContent();
      String iExpression = ExpressionBinderHelper.internalizeExpression(eExpression, bindings,
          EXPR_BINDINGS_OPTIONS, sc, true, new String[0]);
      exprNode.setTextContent(iExpression);
    }
  }
  
  @Override
  protected Long create(ServiceManager manager, ServiceContext sc, QName uuid, ImportDriver driver) throws AppianException {
    final boolean finalizeTypes = true;
    return create(manager, sc, uuid, driver, finalizeTypes);
  }

  protected Long create(ServiceManager manager, ServiceContext sc, QName uuid, ImportDriver driver, boolean finalizeTypes) throws AppianException {
    // Imports from xsdSchema and the ids gathered by findIds, then picks the top-level type whose
    // QName equals uuid.
    ImportResult importResult =
        XsdImporter.importTypesIx(xsdSchema, referencedDatatypeIds, missingEcoreDatatypeIds, sc);
    Datatype datatype = Datatype.findByQName(importResult.getTopLevelDatatypes(), uuid);
    // When no top-level type matches, the message lists every top-level type found and the full
    // import result.
    if(datatype == null) {
      throw new IllegalStateException("A definition for the datatype \"" + uuid + 
          "\" was not found in its import file. Datatypes found: " + 
          Arrays.toString(importResult.getTopLevelDatatypes()) + " Import result: " + importResult + "");
    }
    Long datatypeId = datatype.getId();
    // Completion runs only when finalizing, when no placeholder was used and when isComplete
    // agrees; otherwise the new id is returned without calling complete.
    if(finalizeTypes) {
      ExtendedTypeService ts = (ExtendedTypeService) ServiceLocator.getService(sc, "extended-type-service");
      if(!isPlaceHolder && isComplete(datatype, ts)) {
        complete(manager, sc, uuid, datatypeId, driver);
      }
    }    
    return datatypeId;
  }
  
  /**
   * Asks for referenced type ids with argument 16 and returns false as soon as one of them, apart
   * from the type itself, its list type, its typeof and anonymous types, is a placeholder.
   */
  protected final boolean isComplete(Datatype datatype, ExtendedTypeService ts) {
    final Long datatypeId = datatype.getId();
    Long[] referencedTypeIds = ts.getReferencedTypeIds(datatypeId, 16);
    // Any two-element result returns true without loading the types.
    if(referencedTypeIds.length == 2) { // Performance optimization: Indicates that the list and the typeof types have been imported
      return true;
    }
    // For example, ids {7 self, 8 list, 9 typeof, 12}: 7, 8 and 9 are skipped and only 12 is
    // checked, so the result is false exactly when 12 is a placeholder.
    Datatype[] referencedTypes = DatatypeUtils.getDatatypes(referencedTypeIds, ts);
    // Exclude the datatype itself, its list type or its typeof from the list
    final Long datatypeListId = datatype.getList();
    final Long datatypeTypeOfId = datatype.getTypeof();
    for (Datatype referencedType : referencedTypes) {
      final Long referencedTypeId = referencedType.getId();
      if (!datatypeId.equals(referencedTypeId) && !referencedTypeId.equals(datatypeListId) && !referencedTypeId.equals(datatypeTypeOfId) &&
          !DatatypeUtils.isAnonymousType(referencedType) && isPlaceHolder(referencedType, ts)) {
        return false;
      }
    }
    return true;
  }

  /**
   * If the datatype has no instance properties, is still being imported and has a record type as
   * base and a variant type as typeof, it is a placeholder datatype created as part
   * of resolving circular type dependencies.
   */
  protected final boolean isPlaceHolder(Datatype datatype, ExtendedTypeService ts) {
    // Matches only when all four checks hold: a type with no instance properties, flag 16, base
    // RECORD and typeof VARIANT matches, while the same type with one instance property does not.
    return ArrayUtils.isEmpty(datatype.getInstanceProperties()) &&
           datatype.hasFlag(16) &&
           AppianTypeLong.RECORD.equals(datatype.getBase()) &&
           AppianTypeLong.VARIANT.equals(datatype.getTypeof());
  }
  
  @Override
  protected void validateForUpdate(ServiceManager manager, ServiceContext sc, QName uuid, Long id, Diagnostics diagnostics) throws AppianException {
    TypeService ts = ServiceLocator.getTypeService(sc);
    Datatype datatype = ts.getTypeByQualifiedName(uuid);
  
    if (datatype == null) { // Datatype doesn't already exist so can't be broken ;)
      return;
    }
      
    Diff diff;    
    try {
      DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);
      DatatypeXsdHelper datatypeXsdHelper = new DatatypeXsdHelper(datatype, ts, dtmRepoProvider);    
      Element existing = datatypeXsdHelper.getXsdSchemaDom();
      diff = XsdStructuralComparison.getDiff(existing, rawXsdSchema); 
    } catch (Exception e) {
      throw new AppianException(ErrorCode.TYPE_IMPORT_PRE_EXISTING_TYPE_ERROR, e, uuid, e); 
    }
    
    // The diff text is recorded as a diagnostic before the error is thrown, so the mismatch
    // details survive in the diagnostics.
    if (!diff.identical()) { // Type exists and differs from the imported definition
      diagnostics.add(Type.DATATYPE, uuid, id, new Diagnostic(String.valueOf(diff)));
      throw new AppianException(ErrorCode.TYPE_IMPORT_PRE_EXISTING_TYPE, uuid);
    }
  }
   
  @Override
  protected Long update(ServiceManager manager, ServiceContext sc, QName uuid, Long id, ImportDriver driver) throws AppianException {
    TypeService ts = ServiceLocator.getTypeService(sc);
    Datatype datatype = ts.getTypeByQualifiedName(uuid);
      
    if (datatype == null) { // Datatype doesn't already exist so it must just be b0rked
      return create(manager, sc, uuid, driver);
    }
    createEcoreModel(sc, id, false);
    return id;
  }

  @Override
  protected void updateIncomplete(ServiceManager manager, ServiceContext sc, QName uuid, Long id, ImportDriver driver) throws AppianException {
    final boolean finalizeTypes = true;
    updateIncomplete(manager, sc, uuid, id, driver, finalizeTypes);
  }
  
  /**
   * The datatype read before the importer runs is the object isComplete uses for its list and
   * typeof ids.
   */
  private void updateIncomplete(ServiceManager manager, ServiceContext sc, QName uuid, Long id, ImportDriver driver, boolean finalizeTypes) throws AppianException {
    this.uuid = uuid;
    ExtendedTypeService ts = (ExtendedTypeService) ServiceLocator.getService(sc, "extended-type-service");
    Datatype datatype;
    try {
      datatype = ts.getType(id);
      // A type without flag 16 is only passed to createEcoreModel with isUpdate true, which
      // re-imports whenever a primary data source is configured; nothing else happens.
      if (!datatype.hasFlag(16)) {
        createEcoreModel(sc, id, true);
        return;
      }
    } catch (InvalidTypeException e) {
      throw e;
    }    
    
    try {
      XsdImporter.updateTypesIx(id, xsdSchema, referencedDatatypeIds, missingEcoreDatatypeIds, sc);
      if(finalizeTypes && isComplete(datatype, ts)) {
        complete(manager, sc, uuid, id, driver);
      }
    } catch (Exception e) {
      LOG.error("Circular reference error. Could not update incomplete type [" + uuid + "]", e);
      deleteTypeAndReferencingTypesWithImportingFlag(id, ts); // Remove this (and anything that references us) so that it doesn't get in the way of a future import
    }
  }
  
  protected void createEcoreModel(ServiceContext sc, Long id, boolean isUpdate) throws InvalidTypeException, ImportException {
    TypeService ts = ServiceLocator.getTypeService(sc);
    Datatype datatype = ts.getType(id);
    DataConfiguration dc = ConfigurationFactory.getConfiguration(DataConfiguration.class);
    // Example: with an ecore model present and isUpdate false, nothing runs; with isUpdate true
    // but no primary data source configured, nothing runs either.
    if ((!DatatypeXsdHelper.isEcoreModelAvailable(new Datatype[] {datatype}) || isUpdate) && dc.isPrimaryDataSourceConfigured()) {
      XsdImporter.updateTypesIx(id, xsdSchema, referencedDatatypeIds, missingEcoreDatatypeIds, sc);
    }
  }
  
  @Override
  protected void complete(ServiceManager manager, ServiceContext sc, QName uuid, Long id, ImportDriver driver) throws AppianException {
    ExtendedTypeService ts = (ExtendedTypeService) ServiceLocator.getService(sc, "extended-type-service");
    Datatype datatype;
    try {
      datatype = ts.getType(id);
    } catch (InvalidTypeException e) {
      throw e;
    }
    
    // No need to finalize the types if it no longer has the importing flag
    if (!datatype.hasFlag(16)) {
      return;
    }

    Long[] datatypeIds = ts.getReferencedTypeIds(id, 16);
    ts.markTypeImportsComplete(datatypeIds);
  }

  @Override
  protected Long createTemporary(ServiceManager manager, ServiceContext sc, QName uuid, ImportDriver driver) throws AppianException {
    final boolean finalizeTypes = false;
    return create(manager, sc, uuid, driver, finalizeTypes);
  }
  
  @Override
  protected void updateIncompleteTemporary(ServiceManager manager, ServiceContext sc, QName uuid, Long id, ImportDriver driver) throws AppianException {
    final boolean finalizeTypes = false;
    updateIncomplete(manager, sc, uuid, id, driver, finalizeTypes);
  }
  
  @Override
  protected final void cleanupTemporary(ServiceManager manager, ServiceContext sc, QName uuid, Long id, ImportDriver driver) throws AppianException {
    ExtendedTypeService ts = (ExtendedTypeService) ServiceLocator.getService(sc, "extended-type-service");
    // An InvalidTypeException here means there is no type to remove, so cleanup returns quietly.
    try {
      ts.getType(id);
    } catch (InvalidTypeException e) {
      return;
    }
    deleteTypeAndReferencingTypesWithImportingFlag(id, ts); // Remove this (and anything that references us) so that it doesn't get in the way of a future import    
  }
  
  /**
   * A list type that is not an XSD list is accepted only if it is an XSD list scalar type; any
   * type with flag 8 is rejected; all others are accepted.
   */
  protected boolean isExportSupported(Datatype datatype, TypeService ts) {
    if (datatype.isListType() && !DatatypeUtils.isXsdList(datatype)) {
      if (!DatatypeUtils.isXsdListScalarType(datatype, ts)) {
        return false;
      }
    }
    if (datatype.hasFlag(8)) {
      return false;
    }
    return true;
  }
  
  /**
   * Deletes exactly the ids getReferencingTypeIds returns for argument 16, in one call; the target
   * itself goes only if that result includes it.
   */
  private final void deleteTypeAndReferencingTypesWithImportingFlag(Long targetDtId, ExtendedTypeService ts) {
    Long[] referencingDtIds = ts.getReferencingTypeIds(targetDtId, 16);
    ts.deleteIncompleteTypes(referencingDtIds);
  }
  
  /**
   * Keeps only components whose container is this schema object itself; type names come first in
   * the set, then element names.
   */
  protected final Set<QName> getGlobalTypeAndElementNames(XSDSchema xsdSchema) {
    Set<QName> found = new LinkedHashSet<QName>();
    for (XSDTypeDefinition xsdTypeDefinition : xsdSchema.getTypeDefinitions()) {
      if (xsdTypeDefinition.getContainer() == xsdSchema) {
        found.add(new QName(xsdTypeDefinition.getTargetNamespace(), xsdTypeDefinition.getName()));
      }
    }
    for (XSDElementDeclaration xsdElementDeclaration : xsdSchema.getElementDeclarations()) {
      if (xsdElementDeclaration.getContainer() == xsdSchema) {
        found.add(new QName(xsdElementDeclaration.getTargetNamespace(), xsdElementDeclaration.getName()));
      }
    }
    return found;
  }
  
  private final void purgeAppInfoXsdAnnotations(XSDSchema xsdSchema) {
    for (XSDTypeDefinition xsdTypeDefinition : xsdSchema.getTypeDefinitions()) {
      if (xsdTypeDefinition.getContainer() == xsdSchema) {
        DatatypeXsdHelper.purgeAppInfoXsdAnnotations(xsdTypeDefinition, true);
      }
    }
    for (XSDElementDeclaration xsdElementDeclaration : xsdSchema.getElementDeclarations()) {
      if (xsdElementDeclaration.getContainer() == xsdSchema) {
        DatatypeXsdHelper.purgeAppInfoXsdAnnotations(xsdElementDeclaration, true);
      }
    }
  }
  
  /**
   * Factory method, so a subclass can supply a different locator for findIds.
   */
  protected IxXsdSchemaLocator getIxXsdSchemaLocator(Binding<QName, Long> importBinding, TypeService ts, DatatypeModelRepositoryProvider dtmRepoProvider) {
    return new IxXsdSchemaLocator(importBinding, ts, dtmRepoProvider); 
  }
  
  /**
   * Builds a minimal schema holding one empty declaration with a given name, used in place of a
   * schema caught in a circular reference.
   */
  protected static class XSDSchemaPlaceHolderFactory {
    private static final String TOKEN_NAMESPACE = "dtNamespace";
    private static final String TOKEN_LOCALPART = "dtLocalPart";
    private static final String TEMPLATE_TYPE = 
        "<xsd:schema targetNamespace=\"${dtNamespace}\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
        "<xsd:complexType name=\"${dtLocalPart}\"/>" +
        "</xsd:schema>";
    private static final String TEMPLATE_ELEMENT = 
        "<xsd:schema targetNamespace=\"${dtNamespace}\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
        "<xsd:element name=\"${dtLocalPart}\"><xsd:complexType/></xsd:element>" +
        "</xsd:schema>";

    /**
     * Top-level anonymous names use the element template under their original QName; every other
     * name uses the complexType template.
     */
    public static XSDSchema create(QName complexTypeQName) {
      String template;
      // Handle case of anonymous top-level types (parent template declares a top-level element)
      if(DatatypeUtils.isTopLevelAnonymousType(complexTypeQName)) {
        template = TEMPLATE_ELEMENT;
        complexTypeQName = DatatypeUtils.getOriginalQNameForTopLevelAnonymousType(complexTypeQName);
      }
      else {
        template = TEMPLATE_TYPE;
      }
      
      // Both tokens are filled from the chosen QName, so the placeholder keeps its namespace and
      // local part.
      TokenResolver tokenResolver = new TokenResolver(ArrayUtils.toMap(new String[][] {
        { TOKEN_NAMESPACE, complexTypeQName.getNamespaceURI() },
        { TOKEN_LOCALPART, complexTypeQName.getLocalPart() },
      }));
      String xsdSchemaString = tokenResolver.resolve(template);
      try {
        // No locators are passed, so the template must parse on its own; any failure becomes an
        // IllegalStateException naming the QName.
        return SchemaFactory.getSchema(new ByteArrayInputStream(xsdSchemaString.getBytes()), new XSDSchemaLocator[] {});
      }
      catch(Exception e) {
        throw new IllegalStateException("Cannot create place-holder schema for type: " + complexTypeQName, e);
      }
    }
  }
  
  /**
   * Overridable hook over the factory, called by findIds when circular references are found.
   */
  protected XSDSchema getXsdSchemaPlaceHolder(QName containingComplexTypeQName) {
    return XSDSchemaPlaceHolderFactory.create(containingComplexTypeQName);
  }
  
  /**
   * Wraps the checked XPath exception so callers in both directions need not handle it.
   */
  private static NodeList getExpressionNodes(Document xsdRoot) {
    try {
      return (NodeList) XPATH.evaluate(xsdRoot, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * Compiled once during class initialization and shared by every instance.
   */
  private static final XPathExpression XPATH = getExpressionNodesXPath();

  /**
   * Finds expression elements under mappings under the namespaced Metadata element anywhere in the
   * document; in XPath 1.0 the unprefixed steps match only elements with no namespace. A compile
   * failure here surfaces as an ExceptionInInitializerError when the class loads.
   */
  static XPathExpression getExpressionNodesXPath() {
    try {
      XPath xpath = XPathFactory.newInstance().newXPath();
      NamespaceMap namespaceMap = new NamespaceMap();
      namespaceMap.add("appian", "http://www.appian.com/ae/types/2009");
      xpath.setNamespaceContext(namespaceMap);
      return xpath.compile("//appian:Metadata/mappings/expression");
    } catch (XPathExpressionException e) {
      throw new IllegalStateException(e);
    }
  }
}

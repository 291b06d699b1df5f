/*
 * Turns one stored datatype into an XSD schema DOM for package export, and turns that DOM back
 * into a datatype on import. On export, populate loads the type, rejects kinds that cannot be
 * exported, collects the non-system types it references and, except for reference extraction,
 * keeps its schema DOM. bindIds then rewrites the metadata expressions in that DOM into external
 * form and binds each referenced type. On import, findIds must run first: it turns the expressions
 * back into internal form, parses the schema, and fills the instance state that create, update and
 * updateIncomplete pass to XsdImporter.
 */
package com.torneno.ix.data;

import com.torneno.common.TokenResolver;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.ExtractReferencesDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.TypedId;
import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.BindingOptions;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedError;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.data.binders.ExpressionBinderHelper;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;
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
import com.torneno.suiteapi.type.exceptions.ImportException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.DeactivatedTypeException;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.config.xsd.DatatypeXsdHelper;
import com.torneno.type.config.xsd.InternalImportResult;
import com.torneno.type.config.xsd.SchemaFactory;
import com.torneno.type.config.xsd.XsdImporter;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.model.DatatypeModelRepositoryProviderImpl;
import com.torneno.type.util.DatatypeUtils;
import com.torneno.type.util.Datatypes;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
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

@XmlJavaTypeAdapter(DatatypeHaulAdapter.class)
@XmlType(propOrder = {})
public class DatatypeHaul extends Haul<Long, QName> {

	private static final Logger LOG = Logger.getLogger(DatatypeHaul.class);
	// Key under which this haul's bindings, locked-object sets and diagnostics are looked up.
	private static final Type<DatatypeHaul, Long, QName> TYPE = Type.DATATYPE;

	// Qualified name of the datatype, set by populate and findIds; getName and the placeholder
	// schema are built from it.
	protected QName uuid;

	// Schema DOM element. populate fills it on export, except under an ExtractReferencesDriver.
	// bindIds and findIds rewrite expression text in its owner document in place, so the element
	// sees those edits.
	protected Element rawXsdSchema;

	/**
	 * A collection of datatype inclusions and imports for this datatype.
	 */
	protected XSDSchema xsdSchema;

	/**
	 * Datatypes referenced by this specific datatype that need to be exported (are not a system type and are not a type
	 * referenced by the outer list)
	 */
	protected final Set<Datatype> exportableReferences = new LinkedHashSet<Datatype>();

	// Set by findIds when circular references force a placeholder schema in place of the parsed
	// one.
	protected boolean isPlaceHolder;

	// Ids of the referenced datatypes that the schema locator resolved in findIds; they are handed
	// to every XsdImporter call.
	protected final Set<Long> referencedDatatypeIds = new LinkedHashSet<Long>();

	// Ids of referenced non-system types that the locator reported as lacking an ecore model; they
	// are also passed to XsdImporter.
	protected final Set<Long> missingEcoreDatatypeIds = new LinkedHashSet<Long>();

	// Shared by the export and import expression passes, so both build their reference contexts
	// with the same nullable options.
	private static final BindingOptions EXPR_BINDINGS_OPTIONS = BindingOptions.nullable();

	protected static final IxPackageAccessor ixPackageAccessor = IxPackageAccessor.INSTANCE;

	/*--------------------------------------------------------[ Export Methods ]---------------------------------------------------------*/

	@Override
	public LocaleString getName() {
		// Null until uuid is set. Otherwise it uses the QName string form, so namespace "urn:x"
		// with local part "Foo" gives "{urn:x}Foo".
		return uuid == null ? null : new LocaleString(uuid.toString());
	}

	public void setRawXsdSchema(Element rawXsdSchema) {
		this.rawXsdSchema = rawXsdSchema;
	}

	// Kept out of JAXB property binding, so the DOM element is not mapped as an ordinary bean
	// property.
	@XmlTransient
	public Element getRawXsdSchema() {
		return rawXsdSchema;
	}

	@Override
	protected void populate(ServiceManager manager, ServiceContext sc, Long id, QName uuid, ExportDriver driver)
					throws AppianException {
		this.uuid = uuid;
		final TypeService ts = ServiceLocator.getTypeService(sc);
		// The export cache is checked first by qualified name; the type service is queried by id
		// only on a cache miss.
		Datatype datatype = (Datatype) driver.getHaulDataCache().getObject(Type.DATATYPE, uuid);
		if (datatype == null) {
			datatype = ts.getType(id);
		}
		// The supported-kind checks run before the deactivation check, so an unsupported type
		// reports that error even if it is also deactivated.
		if (!isExportSupported(datatype)) {
			throw new DatatypeExportNotSupportedException(datatype.getQualifiedName());
		}
		// Exporting deactivated types not supported
		if (DatatypeUtils.isDeactivated(datatype)) {
			throw new DeactivatedTypeException(datatype.getQualifiedName());
		}
		// For an XSD list scalar type, the datatype is swapped for the one whose id getList
		// returns, so the schema and references come from that type instead.
		if (DatatypeUtils.isXsdListScalarType(datatype, ts)) {
			datatype = ts.getType(datatype.getList());
		}
		final DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);
		final DatatypeXsdHelper datatypeXsdHelper = new DatatypeXsdHelper(datatype, ts, dtmRepoProvider);
		// References are gathered before the driver check so that extractReferences has them even
		// when no schema DOM is produced.
		this.exportableReferences.addAll(datatypeXsdHelper.getXsdReferences());
		// Reference extraction needs only the referenced types, so building the schema DOM is
		// skipped and rawXsdSchema stays as it was.
		if (driver instanceof ExtractReferencesDriver) {
			return;
		}
		// else: include XSD for all types during package export/deploy.
		this.rawXsdSchema = datatypeXsdHelper.getXsdSchemaDom();
	}

	@Override
	protected void bindIds(ServiceContext sc, Long id, QName uuid, ExportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
		final TypedId<DatatypeHaul, Long, QName> thisId = getTypedId(id, uuid);
		// Expressions are rewritten first, in the DOM that will be written out, before any
		// referenced type is bound.
		final Document root = rawXsdSchema.getOwnerDocument();
		bindExpressions(root, thisId, bindings, sc);
		final Binding<Long, QName> exportBinding = bindings.get(TYPE);
		final ReferenceContext refCtx = ReferenceContext.refCtxBuilder(thisId).nullable()
						.breadcrumbs(BreadcrumbText.dtReferencedDatatype).build();
		// Deactivated references are still bound; they only add a warning.
		for (Datatype ixReference : this.exportableReferences) {
			// Currently export of deactivated types is not supported
			// Log a warning if a datatype has references to deactivated types
			if (DatatypeUtils.isDeactivated(ixReference)) {
				// The warning carries this type's name, the reference's current qualified name and
				// the QName it had before it was deactivated.
				diagnostics.addPackageDiagnostic(
						TYPE,
						id,
						uuid,
						new Diagnostic(Diagnostic.Level.WARN, new ValidationItem(ValidationCode.IX_DEACTIVATED_TYPE_REF,
								uuid, ixReference.getQualifiedName(), DatatypeUtils
										.getOriginalQNameForDeactivatedType(ixReference))));
			}
			Long ixReferenceId = ixReference.getId();
			exportBinding.bindReference(ixReferenceId, refCtx);
		}
	}

	@Override
	protected void extractReferences(ServiceContext sc, Long id, QName uuid, List<ObjectReference> references, Diagnostics diagnostics)
					throws AppianException {
		final TypedId<DatatypeHaul, Long, QName> thisId = getTypedId(id, uuid);
		final ReferenceContext refCtx = ReferenceContext.refCtxBuilder(thisId).nullable()
						.breadcrumbs(BreadcrumbText.dtReferencedDatatype).build();
		// Converts the references gathered by populate into ids and appends one datatype reference
		// per id to the caller's list, all sharing the same breadcrumb context.
		references.addAll(ObjectReference.getListOfRefsForIds(refCtx, Type.DATATYPE, DatatypeUtils
						.getDatatypeIds(this.exportableReferences)));
	}

	protected void bindExpressions(Document root, TypedId<DatatypeHaul, Long, QName> thisId,
					ExportBindingMap bindings, ServiceContext sc) throws UnresolvedException {
		// Turns internal expression text into its export form through the bindings. The breadcrumb
		// marks the references as coming from rules in metadata expressions, not from referenced
		// datatypes.
		final ReferenceContext refCtx = ReferenceContext.refCtxBuilder(thisId).opts(EXPR_BINDINGS_OPTIONS)
						.breadcrumbs(BreadcrumbText.dtRulesInMetadataExpr).build();

		NodeList evaluate = getExpressionNodes(root);

		// The node count is read once. Only text content is replaced, so the node list stays valid
		// while it is edited.
		for (int i = 0, size = evaluate.getLength(); i < size; i++) {
			Node exprNode = evaluate.item(i);
			String iExpression = exprNode.getTextContent();
			final String eExpression = ExpressionBinderHelper.externalizeExpression(iExpression, bindings, refCtx, sc);
			exprNode.setTextContent(eExpression);
		}
	}

	/*--------------------------------------------------------[ Import Methods ]---------------------------------------------------------*/

	@Override
	protected void findIds(ServiceContext sc, QName uuid, Long id, ImportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
		// Import entry point. It must run before create, update or updateIncomplete, because it
		// sets xsdSchema and the two id sets those methods read.
		this.uuid = uuid;
		final TypedId<DatatypeHaul, Long, QName> thisId = getTypedId(id, uuid);
		final ReferenceContext refCtx = ReferenceContext.refCtxBuilder(thisId).nullable()
						.breadcrumbs(BreadcrumbText.dtReferencedDatatype).build();
		TypeService ts = ServiceLocator.getTypeService(sc);

		DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);

		// The locator resolves the referenced datatypes that the schema imports through the import
		// binding. While parsing, it records the resolved ids, the ids with missing ecore models,
		// and whether a cycle was found.
		final IxXsdSchemaLocator xsdSchemaLocator = this.getXsdSchemaLocator(refCtx, bindings.get(TYPE), ts, dtmRepoProvider);
		try {
			final Document root = rawXsdSchema.getOwnerDocument();
			// Expressions are internalized before parsing, so the parsed schema holds their
			// internal form.
			findExpressions(root, thisId, bindings, sc);
			xsdSchema = SchemaFactory.getSchema(root, xsdSchemaLocator);
			// Only components declared directly in this schema lose their appinfo annotations,
			// using the same container filter as getGlobalTypeAndElementNames.
			purgeAppInfoXsdAnnotations(xsdSchema);
		} catch (AppianRuntimeException e) {
			throw e.toAppianException();
		}
		catch (Exception e) {
			throw new AppianException(e);
		} catch (UnresolvedError e) {
			throw e.getUnresolvedException();
		}
		// On a cycle, the parsed schema is replaced by an empty placeholder named by uuid. No
		// referenced or missing ids are recorded, and the multiple-types check is skipped.
		if (xsdSchemaLocator.isCircularReferencesDetected()) {
			xsdSchema = getXsdSchemaPlaceHolder(uuid);
			isPlaceHolder = true;
		} else {
			referencedDatatypeIds.addAll(xsdSchemaLocator.getResolvedDatatypeIds());

			if (xsdSchemaLocator.isXsdIncomplete()) {
				// System type ids are dropped before storing, so only non-system types count as
				// missing.
				missingEcoreDatatypeIds.addAll(DatatypeUtils.removeSystemTypeIds(xsdSchemaLocator.getmissingEcoreDatatypeIds(), ts));
				DataConfiguration dc = (DataConfiguration) ConfigurationFactory.getConfiguration(DataConfiguration.class);
				// The warning is raised only when a primary data source is configured and missing
				// ids remain; their QNames are looked up for the message.
				if (dc.isPrimaryDataSourceConfigured() && !missingEcoreDatatypeIds.isEmpty()) {
					List<QName> datatypeQNamesWithMissingXsd = DatatypeUtils.getDatatypeQNames(new ArrayList<Long>(missingEcoreDatatypeIds), ts);
					diagnostics.addPackageDiagnostic(TYPE, uuid, id, new Diagnostic(Diagnostic.Level.WARN,
						new ValidationItem(ValidationCode.IX_TYPE_XSD_NOT_AVAILABLE, uuid, datatypeQNamesWithMissingXsd)));
				}
			}

			// There should only be one global type or element per xsd
			Set<QName> globalTypeAndElementNames = getGlobalTypeAndElementNames(xsdSchema);
			// For example, a schema that declares complexType A and a separate element B gives two
			// names and raises the warning. Duplicates collapse in the set, so a type and an
			// element with the same QName count once.
			if (globalTypeAndElementNames.size() > 1) {
				diagnostics.addPackageDiagnostic(TYPE, uuid, id, new Diagnostic(Diagnostic.Level.WARN,
					new ValidationItem(ValidationCode.IX_MULTIPLE_TYPES_IN_XSD, uuid, globalTypeAndElementNames)));
			}
		}
	}

	protected void findExpressions(Document root, TypedId<DatatypeHaul, Long, QName> thisId,
					ImportBindingMap bindings, ServiceContext sc) throws UnresolvedException {
		// Mirrors bindExpressions in the import direction, using the same XPath and breadcrumb.
		final ReferenceContext refCtx = ReferenceContext.refCtxBuilder(thisId).opts(EXPR_BINDINGS_OPTIONS)
						.breadcrumbs(BreadcrumbText.dtRulesInMetadataExpr).build();

		NodeList evaluate = getExpressionNodes(root);

		for (int i = 0, size = evaluate.getLength(); i < size; i++) {
			Node exprNode = evaluate.item(i);
			String eExpression = exprNode.getTextContent();
			final String iExpression = ExpressionBinderHelper.internalizeExpression(eExpression, bindings, refCtx, sc);
			exprNode.setTextContent(iExpression);
		}
	}

	@Override
	protected Long create(ServiceManager manager, ServiceContext sc, QName uuid, ImportDriver driver) throws AppianException {
		// The service manager is not used; regular and temporary creation share the private
		// create.
		return create(sc, uuid, driver);
	}

	private Long create(ServiceContext sc, QName uuid, ImportDriver driver) throws AppianException {
		ExtendedTypeService ts = (ExtendedTypeService) ServiceLocator.getService(sc, "extended-type-service");
		final XsdImporter importer = new XsdImporter(ts, sc);
		// Imports the whole parsed schema in one call, passing the ids from findIds and the
		// objects the import has locked for this type.
		final InternalImportResult importResult = importer.importTypesIx(xsdSchema, referencedDatatypeIds,
						missingEcoreDatatypeIds, driver.getHaulDataCache().getLockedTargetObjects(TYPE),
						driver.getHaulDataCache().getLockedDependentObjects(TYPE));
		final Datatype datatype = Datatype.findByQName(importResult.getTopLevelDatatypes(), uuid);
		// New ids are recorded in the cache before the lookup check, so they stay tracked even
		// when the exception below is thrown.
		Collections.addAll(driver.getHaulDataCache().getAllTypeIdsCreated(), importResult.getNewDatatypeIds());
		// The import result has to include a top-level type whose QName equals uuid; otherwise the
		// import file did not define this datatype.
		if (datatype == null) {
			throw new IllegalStateException("A definition for the datatype \"" + uuid + "\" was not found in its import file. "
							+ "Datatypes found: " + Arrays.toString(importResult.getTopLevelDatatypes()) + " Import result: " + importResult);
		}
		return datatype.getId();
	}

	@Override
	protected void validateForUpdate(ServiceManager manager, ServiceContext sc, QName uuid, Long id, Diagnostics diagnostics)
					throws AppianException {
		TypeService ts = ServiceLocator.getTypeService(sc);
		// When no type with this qualified name exists yet, there is nothing to compare and the
		// update is allowed.
		Datatype datatype = ts.getTypeByQualifiedName(uuid);
		if (datatype == null) {
			return;
		}
		Diff diff;
		try {
			final DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);
			final DatatypeXsdHelper datatypeXsdHelper = new DatatypeXsdHelper(datatype, ts, dtmRepoProvider, false, true);
			// Regenerates the existing type's schema and compares it structurally with the
			// incoming DOM. The incoming element shares its document with the one findExpressions
			// rewrites, so the comparison sees whatever expression text that document holds when
			// this runs.
			final Element existing = datatypeXsdHelper.getXsdSchemaDom();
			diff = XsdStructuralComparison.getDiff(existing, rawXsdSchema);
		} catch (Exception e) {
			// Failures while building or comparing either schema are reported as a
			// pre-existing-type error that carries the cause.
			throw new AppianException(ErrorCode.TYPE_IMPORT_PRE_EXISTING_TYPE_ERROR, e, uuid, e);
		}
		// Any difference is recorded as a diagnostic holding the diff text, and then the update is
		// rejected.
		if (!diff.identical()) {
			diagnostics.addPackageDiagnostic(Type.DATATYPE, uuid, id, new Diagnostic(String.valueOf(diff)));
			throw new AppianException(ErrorCode.TYPE_IMPORT_PRE_EXISTING_TYPE, uuid);
		}
	}

	@Override
	protected Long update(ServiceManager manager, ServiceContext sc, QName uuid, Long id, ImportDriver driver) throws AppianException {
		// Regular and temporary updates run the same private update.
		return update(sc, uuid, id, driver);
	}

	@Override
	protected Long updateTemporary(ServiceManager manager, ServiceContext sc, QName uuid, Long id, ImportDriver driver)
					throws AppianException {
		return update(sc, uuid, id, driver);
	}

	private Long update(ServiceContext sc, QName uuid, Long id, ImportDriver driver) throws AppianException {
		ExtendedTypeService ts = (ExtendedTypeService) ServiceLocator.getService(sc, "extended-type-service");
		// The lookup is by qualified name, not by id. If no type has that name, the update falls
		// back to a full create and returns the new id.
		Datatype datatype = ts.getTypeByQualifiedName(uuid);
		if (datatype == null) {
			return create(sc, uuid, driver);
		}
		// Dry runs skip the model rebuild. Otherwise createEcoreModel is called with isUpdate
		// false, so it reimports only when the type has no ecore model.
		if (!driver.isDryRun()) {
			createEcoreModel(id, false, ts, sc, driver);
		}
		// The caller's id is returned unchanged on the update path.
		return id;
	}

	@Override
	protected void updateIncomplete(ServiceManager manager, ServiceContext sc, QName uuid, Long id, ImportDriver driver)
					throws AppianException {
		updateIncomplete(sc, uuid, id, driver);
	}

	private void updateIncomplete(ServiceContext sc, QName uuid, Long id, ImportDriver driver) throws AppianException {
		// The flag check and the catch below decide the path. A type without the importing flag is
		// treated as already complete, and only its ecore model is rebuilt (isUpdate true).
		this.uuid = uuid;

		ExtendedTypeService ts = (ExtendedTypeService) ServiceLocator.getService(sc, "extended-type-service");

		Datatype datatype = ts.getType(id);
		// 16: importing flag
		if (!datatype.hasFlag(16)) {
			createEcoreModel(id, true, ts, sc, driver);
			return;
		}
		// Failures are logged and swallowed, not rethrown. When DTE is disabled, the flag-16 types
		// found through getReferencingTypeIds for this type are deleted. With DTE enabled, nothing
		// is deleted here.
		try {
			final XsdImporter importer = new XsdImporter(ts, sc);
			final InternalImportResult importResult = importer.updateTypesIx(id, xsdSchema, referencedDatatypeIds,
							missingEcoreDatatypeIds, driver.getHaulDataCache().getLockedTargetObjects(TYPE),
							driver.getHaulDataCache().getLockedDependentObjects(TYPE));
			Set<Long> newDatatypeIds = new HashSet<Long>();
			for (Datatype dt : importResult.getNewDatatypes()) {
				newDatatypeIds.add(dt.getId());
			}
			// Every new datatype from the update is recorded so that cleanup and later steps can
			// see it.
			driver.getHaulDataCache().getAllTypeIdsCreated().addAll(newDatatypeIds);
		} catch (Exception e) {
			LOG.error("Circular reference error. Could not update incomplete type [" + uuid + "]", e);
			if (!ts.isDTEEnabledForDataTypes()) {
				deleteTypeAndReferencingTypesWithImportingFlag(id, ts);
			}
		}
	}

	private void createEcoreModel(Long id, boolean isUpdate, ExtendedTypeService ts, ServiceContext sc, ImportDriver driver)
					throws InvalidTypeException, ImportException {
		Datatype datatype = ts.getType(id);
		final DataConfiguration dc = (DataConfiguration) ConfigurationFactory.getConfiguration(DataConfiguration.class);
		// Reimports when the model is missing or isUpdate is true, but only if a primary data
		// source is configured; otherwise the call does nothing. The datatype is loaded before
		// this check in either case.
		if (!DatatypeXsdHelper.isEcoreModelAvailable(datatype) || isUpdate) {
			// Do this only if ecore model is missing (or on update) and pds is configured
			if (dc.isPrimaryDataSourceConfigured()) {
				final XsdImporter importer = new XsdImporter(ts, sc);
				final InternalImportResult importResult = importer.updateTypesIx(id, xsdSchema, referencedDatatypeIds,
								missingEcoreDatatypeIds, driver.getHaulDataCache().getLockedTargetObjects(TYPE),
								driver.getHaulDataCache().getLockedDependentObjects(TYPE));
				Set<Long> newDatatypeIds = new HashSet<Long>();
				for (Datatype dt : importResult.getNewDatatypes()) {
					newDatatypeIds.add(dt.getId());
				}
				driver.getHaulDataCache().getAllTypeIdsCreated().addAll(newDatatypeIds);
			}
		}
	}

	@Override
	protected Long createTemporary(ServiceManager manager, ServiceContext sc, QName uuid, ImportDriver driver) throws AppianException {
		// Temporary creation uses the same import path as regular creation.
		return create(sc, uuid, driver);
	}

	@Override
	protected void updateIncompleteTemporary(ServiceManager manager, ServiceContext sc, QName uuid, Long id, ImportDriver driver)
					throws AppianException {
		// The temporary variant also shares the private updateIncomplete.
		updateIncomplete(sc, uuid, id, driver);
	}

	@Override
	protected final void cleanupTemporary(ServiceManager manager, ServiceContext sc, QName uuid, Long id, ImportDriver driver) {
		ExtendedTypeService ts = (ExtendedTypeService) ServiceLocator.getService(sc, "extended-type-service");
		try {
			// If the type can no longer be found, there is nothing to release or delete, so
			// cleanup returns quietly.
			ts.getType(id);
		} catch (InvalidTypeException e) {
			return;
		}

		// With DTE enabled, the flag-16 referencing types are unlocked and kept. Otherwise they
		// are deleted.
		if (ts.isDTEEnabledForDataTypes()) {
			// Could have imported other newer dependencies that we are releasing
			ts.unlockTypes(ts.getReferencingTypeIds(id, 16));
		} else {
			// During an import, if the datatype is an unsaved change, delete the IMPORTING flagged type
			deleteTypeAndReferencingTypesWithImportingFlag(id, ts);
		}
	}

	private boolean isExportSupported(Datatype datatype) {
		// The XSD Typing System has list as an attribute of the datatype. All other systems have it as a separate
		// datatype.
		if (datatype.isListType() && !Datatypes.isXsdList(datatype)) {
			return false;
		}
		// 8: system type flag
		if (datatype.hasFlag(8)) {
			return false;
		}
		if (DatatypeUtils.isAnonymousType(datatype)) {
			return false;
		}
		return true;
	}

	/*---------------------------------------------------------------
	 * DELETING INCOMPLETE REFERENCING TYPES
	 **-------------------------------------------------------------*/

	private final void deleteTypeAndReferencingTypesWithImportingFlag(Long targetDtId, ExtendedTypeService ts) {
		// Collects the ids of types that reference the target and carry flag 16, then deletes all
		// of them as incomplete types in one call.
		final Long[] referencingDtIds = ts.getReferencingTypeIds(targetDtId, 16);
		ts.deleteIncompleteTypes(referencingDtIds);
	}

	/*---------------------------------------------------------------
	 * XSDSCHEMA METHODS
	 **-------------------------------------------------------------*/

	protected final Set<QName> getGlobalTypeAndElementNames(XSDSchema xsdSchema) {
		// Components whose container is not this schema object are skipped, so only those declared
		// directly in it count. The linked set keeps declaration order for the diagnostic.
		final Set<QName> found = new LinkedHashSet<QName>();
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
		// Passes true to the helper for every directly declared type and element, using the same
		// container filter as above.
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

	protected IxXsdSchemaLocator getXsdSchemaLocator(ReferenceContext ctx, Binding<QName, Long> importBinding, TypeService ts,
					DatatypeModelRepositoryProvider dtmRepoProvider) {
		// Overridable factory, so the locator used by findIds can be replaced.
		return new IxXsdSchemaLocator(ctx, importBinding, ts, dtmRepoProvider);
	}

	// Builds a minimal schema for a type caught in a circular reference: an empty named
	// complexType, or an element wrapping an empty complexType for top-level anonymous types.
	protected static class XSDSchemaPlaceHolderFactory {

		private static final String TOKEN_NAMESPACE = "dtNamespace";
		private static final String TOKEN_LOCALPART = "dtLocalPart";

		private static final String TEMPLATE_TYPE = "<xsd:schema" + " targetNamespace=\"${" + TOKEN_NAMESPACE + "}\""
						+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + "<xsd:complexType name=\"${" + TOKEN_LOCALPART + "}\"/>"
						+ "</xsd:schema>";

		private static final String TEMPLATE_ELEMENT = "<xsd:schema" + " targetNamespace=\"${" + TOKEN_NAMESPACE + "}\""
						+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + "<xsd:element name=\"${" + TOKEN_LOCALPART + "}\">"
						+ "<xsd:complexType/>" + "</xsd:element>" + "</xsd:schema>";

		public static XSDSchema create(QName complexTypeQName) {
			String template;
			// A top-level anonymous type is named by its original QName, so the placeholder
			// element carries that name instead.
			if (DatatypeUtils.isTopLevelAnonymousType(complexTypeQName)) {
				template = TEMPLATE_ELEMENT;
				complexTypeQName = DatatypeUtils.getOriginalQNameForTopLevelAnonymousType(complexTypeQName);
			} else {
				template = TEMPLATE_TYPE;
			}

			// The tokens are filled from the QName. For example, namespace "urn:x" and local part
			// "Foo" give targetNamespace "urn:x" and a complexType named "Foo".
			TokenResolver tk = new TokenResolver(ArrayUtils.toMap(new String[][]{
				{
					TOKEN_NAMESPACE, complexTypeQName.getNamespaceURI()
				}, {
					TOKEN_LOCALPART, complexTypeQName.getLocalPart()
				}
			}));
			String xsdSchemaString = tk.resolve(template);
			try {
				return SchemaFactory.getSchema(new ByteArrayInputStream(xsdSchemaString.getBytes()));
			} catch (Exception e) {
				// A template that fails to parse becomes an unchecked error naming the type.
				throw new IllegalStateException("Cannot create place-holder schema for type: " + complexTypeQName, e);
			}
		}

	}

	protected XSDSchema getXsdSchemaPlaceHolder(QName containingComplexTypeQName) {
		// Overridable hook, so findIds can use a different placeholder.
		return XSDSchemaPlaceHolderFactory.create(containingComplexTypeQName);
	}

	private static NodeList getExpressionNodes(Document xsdRoot) {
		try {
			// Every call evaluates the one compiled expression below, and the node set result is
			// cast to a DOM NodeList.
			return (NodeList) XPATH.evaluate(xsdRoot, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}

	// Compiled once when the class loads. A compile failure throws IllegalStateException and stops
	// the class from initializing.
	private static final XPathExpression XPATH = getExpressionNodesXPath();

	static XPathExpression getExpressionNodesXPath() {
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();

			final NamespaceMap m = new NamespaceMap();
			m.add("appian", "http://www.appian.com/ae/types/2009");
			xpath.setNamespaceContext(m);

			// The prefix is bound to the types namespace only for Metadata. The mappings and
			// expression steps have no prefix, so they match elements in no namespace, under any
			// Metadata element anywhere in the document.
			return xpath.compile("//appian:Metadata/mappings/expression");
		} catch (XPathExpressionException e) {
			throw new IllegalStateException(e);
		}
	}
}

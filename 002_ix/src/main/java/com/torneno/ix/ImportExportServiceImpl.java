/*
 * Implements the public import and inspect entry points. Each variant reads optional customization
 * properties, runs the package through ImportFacade and turns the driver's diagnostics into
 * created, updated and failed ImportObject lists. Inspect calls take the same path as a dry run
 * and record no activity. Package diagnostics are sorted into failures by an error code, and into
 * created or updated by their US-English message text; target diagnostics only add failures. Each
 * ImportObject carries a numeric type code from two lookup tables, and content items are resolved
 * by the runtime class of their current version.
 */
package com.torneno.ix;

import com.torneno.applications.ImportDetails;
import com.torneno.applications.ImportResultHelper;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.exceptions.AppianErrorCode;
import com.torneno.ix.activity.IxActivityInfoBuilder;
import com.torneno.ix.activity.IxActivityService;
import com.torneno.ix.binding.GlobalBindingMap;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.diagnostics.PackageObjectDiagnostic;
import com.torneno.ix.diagnostics.PackageObjectIdentifier;
import com.torneno.ix.diagnostics.TargetObjectDiagnostic;
import com.torneno.ix.diagnostics.TargetObjectIdentifier;
import com.torneno.rules.query.QueryRule;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.Folder;
import com.torneno.suiteapi.ix.ImportExportService;
import com.torneno.suiteapi.ix.ImportObject;
import com.torneno.suiteapi.ix.ImportResults;
import com.torneno.suiteapi.knowledge.Community;
import com.torneno.suiteapi.knowledge.CommunityKnowledgeCenter;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;
import com.torneno.suiteapi.knowledge.PersonalKnowledgeCenter;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;

public class ImportExportServiceImpl implements ImportExportService {

  /**
   * Named arguments for the isDryRun parameter of runImportAndWrapErrors.
   */
  private static final boolean DRY_RUN = true;
  private static final boolean NOT_DRY_RUN = false;

  /**
   * The current timestamp is appended to this prefix to name the import passed to
   * ImportResultHelper.
   */
  public static final String IMPORT_PACKAGE_NAME_PREFIX = "ImportExportService Import ";

  private final ServiceContextProvider serviceContextProvider;
  private final LegacyServiceProvider legacyServiceProvider;
  private final ImportFacade importFacade;
  private final IxActivityService ixActivityService;
  private final ExtendedDataTypeProvider extendedDataTypeProvider;

  /**
   * Looked up by the exact runtime class of a content item's current version, so a class not
   * listed, including a subclass of a listed one, yields null. Both knowledge center classes share
   * one code, and so do both folder classes.
   */
  private static final Map<Class, Long> CONTENT_CLASS_TYPE_MAPPING = ImmutableMap.<Class, Long>builder()
    .put(Community.class, AppianTypeLong.COMMUNITY)
    .put(Constant.class, AppianTypeLong.CONTENT_CONSTANT)
    .put(Document.class, AppianTypeLong.DOCUMENT)
    .put(FreeformRule.class, AppianTypeLong.CONTENT_FREEFORM_RULE)
    .put(Folder.class, AppianTypeLong.FOLDER)
    .put(CommunityKnowledgeCenter.class, AppianTypeLong.KNOWLEDGE_CENTER)
    .put(PersonalKnowledgeCenter.class, AppianTypeLong.KNOWLEDGE_CENTER)
    .put(QueryRule.class, AppianTypeLong.QUERY_RULE)
    .put(RulesFolder.class, AppianTypeLong.RULE_FOLDER)
    .put(KnowledgeFolder.class, AppianTypeLong.FOLDER)
    .build();

  /**
   * Covers the non-content types; CONTENT is resolved separately through
   * CONTENT_CLASS_TYPE_MAPPING, and a type found in neither table yields a null code.
   */
  @VisibleForTesting
  public static final Map<Type, Long> IX_TYPE_MAPPING = ImmutableMap.<Type, Long>builder()
    .put(Type.ADMINISTERED_PROPERTY, AppianTypeLong.ADMINISTERED_PROPERTY)
    .put(Type.APPLICATION, AppianTypeLong.APPLICATION)
    .put(Type.DATA_SOURCE, AppianTypeLong.DATA_SOURCE)
    .put(Type.DATA_STORE, AppianTypeLong.DATA_STORE)
    .put(Type.DATATYPE, AppianTypeLong.DATATYPE)
    .put(Type.FORUM, AppianTypeLong.FORUM)
    .put(Type.GROUP, AppianTypeLong.GROUP)
    .put(Type.GROUP_TYPE, AppianTypeLong.GROUP_TYPE)
    .put(Type.PORTAL_PAGE, AppianTypeLong.PAGE)
    .put(Type.PORTLET, AppianTypeLong.PORTLET)
    .put(Type.PROCESS_MODEL, AppianTypeLong.PROCESS_MODEL)
    .put(Type.PROCESS_MODEL_FOLDER, AppianTypeLong.PROCESS_MODEL_FOLDER)
    .put(Type.RECORD_TYPE, AppianTypeLong.RECORD_TYPE_ID)
    .put(Type.TASK_REPORT, AppianTypeLong.TASK_REPORT)
    .put(Type.TEMPO_FEED, AppianTypeLong.TEMPO_FEED)
    .put(Type.TEMPO_REPORT, AppianTypeLong.TEMPO_REPORT)
    .put(Type.THIRD_PARTY_CREDENTIALS, AppianTypeLong.EXTERNAL_SYSTEM_ID)
    .put(Type.WEB_API, AppianTypeLong.WEB_API)
    .put(Type.SITE, AppianTypeLong.SITE)
    .build();

  public ImportExportServiceImpl(ServiceContextProvider serviceContextProvider,
    LegacyServiceProvider legacyServiceProvider, ImportFacade importFacade, IxActivityService ixActivityService,
    ExtendedDataTypeProvider extendedDataTypeProvider) {
    this.serviceContextProvider = serviceContextProvider;
    this.legacyServiceProvider = legacyServiceProvider;
    this.importFacade = importFacade;
    this.ixActivityService = ixActivityService;
    this.extendedDataTypeProvider = extendedDataTypeProvider;
  }

  @Override
  public ImportResults importPackage(InputStream importPackage) throws AppianException {
    return runImportAndWrapErrors(importPackage, NOT_DRY_RUN, Optional.empty());
  }

  @Override
  public ImportResults inspectPackage(InputStream importPackage) throws AppianException {
    return runImportAndWrapErrors(importPackage, DRY_RUN, Optional.empty());
  }

  @Override
  public ImportResults importPackage(InputStream importPackage, InputStream importCustomizationFile)
    throws AppianException {
    // A null customization stream becomes an empty Optional, which behaves like the
    // single-argument overload.
    return runImportAndWrapErrors(importPackage, NOT_DRY_RUN, Optional.ofNullable(importCustomizationFile));
  }

  @Override
  public ImportResults inspectPackage(InputStream importPackage, InputStream importCustomizationFile)
    throws AppianException {
    return runImportAndWrapErrors(importPackage, DRY_RUN, Optional.ofNullable(importCustomizationFile));
  }

  /**
   * Every exception, checked or runtime, leaves as an AppianException; one that already is an
   * AppianException is rethrown as it is, so its error code survives.
   */
  private ImportResults runImportAndWrapErrors(InputStream packageInputStream, boolean isDryRun,
    Optional<InputStream> parametersInputStream) throws AppianException {
    try {
      ImportResults results = runImport(packageInputStream, isDryRun, parametersInputStream);
      return results;
    } catch (Exception e) {
      if (e instanceof AppianException) {
        throw (AppianException) e;
      } else {
        throw new AppianException(e);
      }
    }
  }


  private ImportResults runImport(InputStream packageInputStream, boolean isDryRun,
                                  Optional<InputStream> parametersInputStream) throws Exception {
    ServiceContext serviceContext = serviceContextProvider.get();
    // The transported bindings and diagnostics of the returned driver are the only sources for the
    // result lists.
    ImportDriver importDriver = importFacade.runIx(packageInputStream, serviceContext, isDryRun, getPropertyMappings(parametersInputStream));
    GlobalBindingMap transported = importDriver.getTransported();
    ContentService contentService = legacyServiceProvider.getContentService();

    int numTransported = transported.size();
    Diagnostics diagnostics = importDriver.getDiagnostics();
    List<PackageObjectDiagnostic> packageObjectDiagnostics = diagnostics.getPackageItems();
    List<TargetObjectDiagnostic> targetObjectDiagnostics = diagnostics.getTargetItems();
    // The transported count only sets the initial capacity; the lists grow past it if needed.
    List<ImportObject> createdObjects = new ArrayList<>(numTransported);
    List<ImportObject> updatedObjects = new ArrayList<>(numTransported);
    List<ImportObject> failedObjects = new ArrayList<>();
    Locale locale = serviceContext.getLocale();
    for (PackageObjectDiagnostic diagnostic : packageObjectDiagnostics) {
      AppianErrorCode errorCode = diagnostic.getCode();
      // An error code marks a failure whatever the message says, and failed objects are kept even
      // when they have no id.
      if (errorCode != null) {
        failedObjects.add(buildObject(diagnostics, diagnostic, transported, locale, contentService));
      } else {
        // The message is read in Locale.US, so the comparison does not depend on the caller's
        // locale; a message matching neither phrase adds nothing to any list.
        String diagnosticMsg = diagnostic.getLocalizedMessage(Locale.US);
        if ("Creating object.".equals(diagnosticMsg)) {
          addIfIdNotNullAndImporting(createdObjects,
                                     buildObject(diagnostics, diagnostic, transported, locale, contentService),
                                     isDryRun);
        } else if ("Updating existing object.".equals(diagnosticMsg)) {
          addIfIdNotNullAndImporting(updatedObjects,
                                     buildObject(diagnostics, diagnostic, transported, locale, contentService),
                                     isDryRun);
        }
      }
    }
    // Only failures are taken from target diagnostics, and their ids come from the identifier
    // rather than the transported map.
    for (TargetObjectDiagnostic diagnostic: targetObjectDiagnostics) {
      AppianErrorCode errorCode = diagnostic.getCode();
      if (errorCode != null) {
        failedObjects.add(buildObject(diagnostics, diagnostic, locale, contentService));
      }
    }

    ImportResultHelper helper = new ImportResultHelper();
    ImportDetails details = helper.getImportDetails(importDriver,
      IMPORT_PACKAGE_NAME_PREFIX + new Timestamp(System.currentTimeMillis()), serviceContext);

    // A dry run still builds the import details, including the log document id returned below, but
    // records no activity.
    if (!isDryRun) {
      ixActivityService.recordActivity(
        IxActivityInfoBuilder.build(details, extendedDataTypeProvider, serviceContext));
    }
    return new ImportResults(details.getLogDocumentId(), createdObjects, updatedObjects, failedObjects);
  }

  /**
   * Keeps the object in a dry run whatever its id, and otherwise only when it has an id; for
   * example, isDryRun false with a null objectId drops it.
   */
  private void addIfIdNotNullAndImporting(List<ImportObject> objects, ImportObject importObject, boolean isDryRun) {
    if (isDryRun || importObject.getObjectId() != null) {
      objects.add(importObject);
    }
  }

  private Map<String, String> getPropertyMappings(Optional<InputStream> parametersInputStream) throws IOException, AppianException {
      // Without a customization file the result is an empty mutable map, so no import properties
      // apply.
      if (!parametersInputStream.isPresent()) {
        return Maps.newHashMap();
      }
      // Lines are read as UTF-8 and handed to the facade, which builds the key/value map.
      List<String> properties = IOUtils.readLines(parametersInputStream.get(), "UTF-8");
      try {
          return importFacade.getPropertyMappingsFromProperties(properties);
      }
      catch (ImportFacade.ParametersFileDuplicateException e) {
          // The duplicate key and its line number become the message parameters of the
          // AppianException.
          throw new AppianException(e.getErrorCode(), new Object[]{e.getDuplicateKey(), e.getLineNumber()});
      }
  }

  /**
   * Returns the numeric type code for an object, or null when the type is null, the content lookup
   * fails or no table entry exists.
   */
  private Long getAppianTypeLongFromIxType(Type<?, ?, ?> objectType, Object id, ContentService contentService) {
    if (Objects.isNull(objectType)) {
      return null;
    }

    if (objectType.equals(Type.CONTENT)) {
      if (Objects.isNull(id)) {
        // With no id the concrete content class cannot be looked up, so the generic content-item
        // code is used.
        return AppianTypeLong.CONTENT_ITEM;
      }

      Class c;
      try {
        // The cast to Long is inside the try, so a non-Long id returns null just as a failure to
        // load the current version does.
        c = contentService.getVersion((Long) id, ContentConstants.VERSION_CURRENT).getClass();
      } catch (Exception e) {
        return null;
      }

      return CONTENT_CLASS_TYPE_MAPPING.get(c);
    }

    return IX_TYPE_MAPPING.get(objectType);
  }

  private ImportObject buildObject(Diagnostics diagnostics,
      PackageObjectDiagnostic diagnostic, GlobalBindingMap transported, Locale locale, ContentService contentService) {
    // Source ids are looked up in the transported map of their type; when an object was not
    // transported its id stays null, and for CONTENT that yields the generic content-item code.
    PackageObjectIdentifier objectIdentifier = diagnostic.getObject();
    Object objectSrcId = objectIdentifier.getSrcId();
    String objectUuid = objectSrcId.toString();
    Type<?, ?, ?> objectType = objectIdentifier.getType();
    Map allOfType = transported.get(objectType);
    Object objectId = allOfType.get(objectSrcId);
    // An id of -1L from the transported map is reported as null, which in a real import also keeps
    // that object out of the created and updated lists.
    if(objectId != null && objectId.equals(-1L)) {
      objectId = null;
    }
    // Only a QName source id sets a datatype name; any other id passes null.
    String datatypeName = objectSrcId instanceof QName ? objectUuid : null;
    return new ImportObject(objectId, objectUuid, datatypeName, diagnostics.getObjectName(objectType, objectSrcId),
        getAppianTypeLongFromIxType(objectType, objectId, contentService), locale, diagnostic.getException());
  }
  
  @VisibleForTesting
  public ImportObject buildObject(Diagnostics diagnostics,
  		TargetObjectDiagnostic diagnostic, Locale locale, ContentService contentService) {
	// Unlike the package variant, id and uuid come straight from the target identifier, with no
	// transported lookup and no -1L mapping.
	TargetObjectIdentifier objectIdentifier = (TargetObjectIdentifier) diagnostic.getObject();
	Object id = objectIdentifier.getId();
	Object uuid = objectIdentifier.getUuid();
	String uuidString = objectIdentifier.getUuid().toString();
	Type<?, ?, ?> type = objectIdentifier.getType();
	if (uuid instanceof QName) { // a QName uuid is also the datatype name
	    String datatypeName = uuidString;
	    return new ImportObject(id, uuidString, datatypeName, diagnostics.getObjectName(type, uuid),
	    		getAppianTypeLongFromIxType(type, id, contentService), locale, diagnostic.getException());
	}
    // A uuid that is not a QName gets a null datatype name; every other argument matches the QName
    // branch.
    return new ImportObject(id, uuidString, null, diagnostics.getObjectName(type, uuid),
    		getAppianTypeLongFromIxType(type, id, contentService), locale, diagnostic.getException());
  }
}

/*
 * Checks data store schemas against the database during an import and records every outcome as an
 * import diagnostic. verifyPersistedDataStoreSchemas serves a real import: it sends the
 * transported data type ids and the package data store UUIDs to the schema service, reports stores
 * that will not auto-update, then asks the service to update the rest.
 * verifyCachedDataStoreSchemas serves the dry run: it validates the cached, unsaved data stores
 * while the package's data sources stand in for the persisted ones, and reports updates without
 * applying them. isDSFromPackage decides whether a store's diagnostic is filed against the package
 * or the target. Any exception becomes one error diagnostic tied to no object.
 */
package com.torneno.ix.xml;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.Type;
import com.torneno.ix.data.DataSourceHaul;
import com.torneno.ix.data.HaulDataCache;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.ThreadLocalPendingDataSourceProvider;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.external.DataStoreConfigWithValidationResult;
import com.torneno.type.external.DataStoreSchemaService;
import com.torneno.type.external.SchemaValidationResult;
import com.torneno.type.external.ValidationResult;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.teneoimpl.SchemaUpdateResult;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Helper class to validate data store schemas against the database
 */

public class DataStoreSchemaImportHelper {
  /**
   * Shared source of the transported and failed object maps, the haul cache, the dry-run flag and
   * the diagnostics sink that every method writes to.
   */
  private final XmlImportDriver xmlImportDriver;
  /**
   * Used for validation only; updateDataStoreSchemas looks up its own service from the application
   * context instead.
   */
  private final DataStoreSchemaService dataStoreSchemaService;

  public DataStoreSchemaImportHelper(final XmlImportDriver xmlImportDriver, final DataStoreSchemaService dataStoreSchemaService) {
    this.xmlImportDriver = xmlImportDriver;
    this.dataStoreSchemaService = dataStoreSchemaService;
  }

  /**
   * Verify data store schemas in the package are compatible with the schema persisted in the database,
   * then update the schemas of the data stores that can be auto-updated.
   * This is intended for validating the persisted schema during a real import.
   */
  public void verifyPersistedDataStoreSchemas() {
    // Values of the transported map are ids; with no transported data types nothing is validated
    // and no update is attempted.
    Collection<Long> transportedDtIds = xmlImportDriver.getTransported().get(Type.DATATYPE).values();
    if (transportedDtIds.isEmpty()) {
      return;
    }

    // Empty default so that, if validation throws, the update step below still runs but with no
    // data stores.
    Set<Long> dataStoreIdsToAutoUpdate = ImmutableSet.of();
    try {
      Set<String> packageDSUuids = new HashSet<>();
      packageDSUuids.addAll(xmlImportDriver.getTransported().get(Type.DATA_STORE).keySet());
      // Data stores that failed to import are included alongside the transported ones.
      packageDSUuids.addAll(xmlImportDriver.getFailed().getGlobalIdMap().get(Type.DATA_STORE));
      SchemaValidationResult dsValidationResult = dataStoreSchemaService.validateDataStoreSchemas(new HashSet<>(transportedDtIds), packageDSUuids);
      generateDiagnostics(dsValidationResult.dataStoresThatWillNotAutoUpdate());
      // Only ids of the stores judged auto-updatable are handed to the update step.
      dataStoreIdsToAutoUpdate = dsValidationResult.dataStoresThatWillAutoUpdate().stream()
          .map(dscWithValidationResult -> dscWithValidationResult.getDsc().getId())
          .collect(Collectors.toSet());
    } catch (Exception e) {
      // The exception's text becomes the message argument of a schema-validation error.
      AppianException appianException = new AppianException(ErrorCode.IX_DATA_STORES_SCHEMA_VALIDATION, e, new Object[] { e.toString() });
      xmlImportDriver.getDiagnostics().addNoObjectAssociatedDiagnostic(new Diagnostic(Diagnostic.Level.ERROR, appianException));
    }
    // Runs whether or not validation succeeded; after a failure it receives the empty set.
    updateDataStoreSchemas(dataStoreIdsToAutoUpdate);
  }

  /**
   * Validate the schemas of the data stores cached for the import, using the data sources from the package
   * in place of the persisted ones. This is intended for the dry run, before the data stores are persisted.
   */
  public void verifyCachedDataStoreSchemas() {
    try {
      Collection<Long> transportedDtIds = xmlImportDriver.getTransported().get(Type.DATATYPE).values();
      boolean dataStoresWereTransported = !xmlImportDriver.getTransported().get(Type.DATA_STORE).isEmpty();
      // Unlike the real-import path, validation still runs when only data stores were transported
      // and no data types.
      if (transportedDtIds.isEmpty() && !dataStoresWereTransported) {
        return;
      }

      HaulDataCache haulDataCache = xmlImportDriver.getHaulDataCache();
      Map<String, Object> uuidToDataStoreMap = haulDataCache.getObjects().get(Type.DATA_STORE);
      // Cached data stores are unsaved configs, so their ids may be null; a wrong object type in
      // the cache fails the cast and lands in the catch below.
      Set<PersistedDataStoreConfig> cachedDataStores = uuidToDataStoreMap.values().stream()
          .map(ds -> ((PersistedDataStoreConfig) ds))
          .collect(Collectors.toSet());

      Map<String, Object> uuidToDataSourceHaulMap = haulDataCache.getObjects().get(Type.DATA_SOURCE);
      // Data source definitions carried by the package, taken from the haul cache.
      List<DataSourceInfo> dataSourceInfoList = uuidToDataSourceHaulMap.values().stream()
          .map(dataSourceHaul -> ((DataSourceHaul) dataSourceHaul).getDataSourceInfo())
          .collect(Collectors.toList());

      ThreadLocalPendingDataSourceProvider threadLocalPendingDataSourceProvider = ApplicationContextHolder
          .getBean(ThreadLocalPendingDataSourceProvider.class);

      // The pre-save validation runs inside callWithOverrides with the package data sources, so it
      // checks against those rather than the ones already stored.
      SchemaValidationResult dsvr = threadLocalPendingDataSourceProvider.callWithOverrides(dataSourceInfoList, () ->
          dataStoreSchemaService.validateDataStoreSchemasPreSave(ImmutableSet.copyOf(transportedDtIds), cachedDataStores));
      List<PersistedDataStoreConfig> dataStoresThatWillAutoUpdate = dsvr
          .dataStoresThatWillAutoUpdate().stream().map(dscWithValidationResult -> dscWithValidationResult.getDsc()).collect(Collectors.toList());
      // In the dry run auto-updatable stores are only announced as schema updates; nothing is
      // changed.
      generateSchemaUpdatesDiagnostics(dataStoresThatWillAutoUpdate);
      generateDiagnostics(dsvr.dataStoresThatWillNotAutoUpdate());
    } catch (Exception e) {
      AppianException appianException = new AppianException(ErrorCode.IX_DATA_STORES_SCHEMA_VALIDATION, e, new Object[] { e.toString() });
      xmlImportDriver.getDiagnostics().addNoObjectAssociatedDiagnostic(new Diagnostic(Diagnostic.Level.ERROR, appianException));
    }
  }

  private void generateSchemaUpdatesDiagnostics(List<PersistedDataStoreConfig> dataStores) {
    for (PersistedDataStoreConfig dsc : dataStores) {
      // A store not yet persisted has no id, so an empty string is reported.
      final String dataStoreId = dsc.getId() == null ? "" : dsc.getId().toString();
      final String dataStoreUuid = dsc.getUuid();
      boolean dsFromPackage = isDSFromPackage(dsc);

      // Package stores get a package-level update notice; other stores are reported against the
      // target with their name.
      if (dsFromPackage) {
        xmlImportDriver.getDiagnostics().addPackageSchemaUpdate(dataStoreUuid, dataStoreId);
      } else {
        xmlImportDriver.getDiagnostics().addTargetSchemaUpdate(dataStoreUuid, dataStoreId, getName(dsc.getName()));
      }
    }
  }

  private void updateDataStoreSchemas(Set<Long> dataStoreIds) {
    try {

      // Fetched from the application context rather than the constructor field.
      DataStoreSchemaService dss = ApplicationContextHolder.getBean(DataStoreSchemaService.class);
      SchemaUpdateResult updateResult = dss.updateDataStoreSchemasIfEnabled(dataStoreIds);
      // Successful updates are reported through the same path the dry run uses for predicted
      // updates.
      generateSchemaUpdatesDiagnostics(Lists.newArrayList(updateResult.getUpdateSuccesses()));
      Map<PersistedDataStoreConfig, String> autoUpdateFailures = updateResult.getUpdateFailures();

      for (Map.Entry<PersistedDataStoreConfig, String> entry : autoUpdateFailures.entrySet()) {
        final PersistedDataStoreConfig dsc = entry.getKey();
        final String dataStoreName = dsc.getName();
        // The id is turned into text for the message arguments and parsed back to a Long for the
        // diagnostic.
        final String dataStoreId = dsc.getId().toString();
        final String dataStoreUuid = dsc.getUuid();
        final String dbErrorMessage = entry.getValue();

        // Each update failure is a warning on the target, using the not-in-package message code
        // with the database error text.
        ValidationItem msg = new ValidationItem(ValidationCode.IX_NOT_IN_PACKAGE_DATA_STORE_SCHEMA_VALIDATION_ITEM,
            new Object[] { dataStoreName, dataStoreId, dataStoreUuid, dbErrorMessage });
        xmlImportDriver
            .getDiagnostics()
            .addTargetDiagnostic(Type.DATA_STORE, dataStoreUuid, Long.valueOf(dataStoreId), getName(dataStoreName),
                new Diagnostic(Diagnostic.Level.WARN, msg));
      }

    } catch (Exception e) {
      // A separate error code from the validation failure, so a failed update is distinguishable.
      AppianException appianException = new AppianException(ErrorCode.IX_IMPORT_DATA_STORES_SCHEMA_UPDATE, e, new Object[] { e.toString() });
      xmlImportDriver.getDiagnostics().addNoObjectAssociatedDiagnostic(new Diagnostic(Diagnostic.Level.ERROR, appianException));
    }
  }

  private void generateDiagnostics(List<DataStoreConfigWithValidationResult> dataStores) {
    for (DataStoreConfigWithValidationResult dscWithValidationResult : dataStores) {
      PersistedDataStoreConfig dsc = dscWithValidationResult.getDsc();
      final String dataStoreName = dsc.getName();
      final Long dataStoreId = dsc.getId();
      final String dataStoreIdString = dataStoreId == null ? "" : dataStoreId.toString();
      final String dataStoreUuid = dsc.getUuid();
      ValidationResult validationResult = dscWithValidationResult.getValidationResult();
      // Items within a group are joined by spaces, but the three groups are concatenated with no
      // separator: data source items "A","B", no mapping items and schema item "C" give "A BC".
      final String dataSourceErrorMessage = Joiner.on(" ").join(validationResult.getDataSourceValidationItems());
      final String mappingAnnotationErrorMessage = Joiner.on(" ").join(validationResult.getMappingAnnotationsValidationItems());
      final String schemaErrorMessage = Joiner.on(" ").join(validationResult.getSchemaValidationItems());
      final String dbErrorMessage = dataSourceErrorMessage + mappingAnnotationErrorMessage + schemaErrorMessage;

      boolean dsFromPackage = isDSFromPackage(dsc);
      // Package stores get an ERROR under the inspect code; other stores get a WARN on the target,
      // which also carries the store name.
      if (dsFromPackage) {
        ValidationItem msg = new ValidationItem(ValidationCode.IX_INSPECT_DATA_STORE_SCHEMA_VALIDATION_ITEM,
            new Object[] { dataStoreName, dataStoreIdString, dataStoreUuid, dbErrorMessage });
        xmlImportDriver.getDiagnostics()
            .addPackageDiagnostic(Type.DATA_STORE, dataStoreUuid, dataStoreId, new Diagnostic(Diagnostic.Level.ERROR, msg));
      } else {
        ValidationItem msg = new ValidationItem(ValidationCode.IX_NOT_IN_PACKAGE_DATA_STORE_SCHEMA_VALIDATION_ITEM,
            new Object[] { dataStoreName, dataStoreIdString, dataStoreUuid, dbErrorMessage });
        xmlImportDriver
            .getDiagnostics()
            .addTargetDiagnostic(Type.DATA_STORE, dataStoreUuid, dataStoreId, getName(dataStoreName),
                new Diagnostic(Diagnostic.Level.WARN, msg));
      }
    }
  }

  private boolean isDSFromPackage(PersistedDataStoreConfig dsc) {
    // In a dry run stores are not yet persisted, so membership is judged by UUID in the haul
    // cache; otherwise by id among the transported data store ids.
    return xmlImportDriver.isDryRun()
        ? xmlImportDriver.getHaulDataCache().getObject(Type.DATA_STORE, dsc.getUuid()) != null
        : xmlImportDriver.getTransported().get(Type.DATA_STORE).values().contains(dsc.getId());
  }

  private LocaleString getName(String dataStoreName) {
    return new LocaleString(dataStoreName);
  }

}

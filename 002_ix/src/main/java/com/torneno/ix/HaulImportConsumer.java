/*
 * Imports objects that carry their own import logic by implementing each lifecycle hook of the
 * generic import consumer as a call to the matching method on the haul. Each call passes along the
 * service manager, service context and import driver captured at construction. The driver also
 * supplies the diagnostics sink that the base class writes its stage messages to. Before
 * references are resolved, the caller's parameterized import properties are compared with the
 * fields the haul says it expects, and unknown fields are reported as warnings without stopping
 * the import.
 */
package com.torneno.ix;

import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.Collection;
import java.util.Optional;

public class HaulImportConsumer<H extends Haul<I, U>, I, U> extends ImportConsumer<U, H, I> {

  private final ServiceContext context;
  private final ServiceManager manager;
  private final ImportDriver driver;

  public HaulImportConsumer(Type<H, I, U> type, ServiceManager manager, ServiceContext context, ImportDriver driver) {
    // The superclass gets the driver's diagnostics, so its stage messages and the warnings written
    // here land in the same per-object record.
    super(type, driver.getDiagnostics(), driver);
    this.context = context;
    this.manager = manager;
    this.driver = driver;
  }

  @Override
  protected void setParameterizedImportProperties(H haul, U uuid, I id) {
    // A haul that declares no expected properties gets no import properties set and no field check
    // at all.
    Optional<ParameterizedExportProperties> expectedPropertiesOptional = haul.getParameterizedExportProperties();
    if (expectedPropertiesOptional.isPresent()) {
      ParameterizedExportProperties expectedProperties = expectedPropertiesOptional.get();
      ParameterizedImportProperties propertiesToImport = driver.getImportPropertiesForObject(type, uuid);
      Collection<String> fieldsToImport = propertiesToImport.getAllFieldNames();
      Diagnostics diagnostics = driver.getDiagnostics();
      // Each supplied field the haul does not expect yields one WARN diagnostic; the loop never
      // throws, so unexpected fields never fail the object.
      for (String importFieldName : fieldsToImport) {
        if (!expectedProperties.containsField(importFieldName)) {
          ValidationItem message = new ValidationItem(
            ValidationCode.IX_OBJECT_IMPORT_UNEXPECTED_PARAMETER,
            new Object[] { importFieldName, ParameterizedPropertyKey.of(type, uuid, importFieldName).getPropertyKey() }
          );
          diagnostics.addPackageDiagnostic(type, uuid, id, new Diagnostic(Diagnostic.Level.WARN, message));
        }
      }
      // The whole property set is applied, unexpected fields included; the warnings above are the
      // only effect of a mismatch.
      haul.setParameterizedImportProperties(propertiesToImport);
    }
  }

  @Override
  protected void traverseReferences(H haul, U uuid, I id) throws AppianException {
    try {
      haul.findIds(context, uuid, id, driver, driver.getDiagnostics());
    } finally {
      driver.getDiagnostics().setObjectName(type, uuid, haul.getName());
    }
  }

  @Override
  protected void 
        validateForCreate(H haul, U uuid) throws AppianException {
    haul.validateForCreate(manager, context, uuid, driver.getDiagnostics());
  }

  @Override
  protected void 
        validateForUpdate(H haul, U uuid, I id) throws AppianException {
    haul.validateForUpdate(manager, context, uuid, id, driver.getDiagnostics());
  }

  @Override
  protected I create(H haul, U uuid) throws AppianException {
    // The id returned by the haul becomes the object's destination id, replacing the null the base
    // class passed in.
    return haul.create(manager, context, uuid, driver);
  }

  @Override
  protected I update(H haul, U uuid, I id) throws AppianException {
    return haul.update(manager, context, uuid, id, driver);
  }

  @Override
  protected void updateIncomplete(H haul, U uuid, I id) throws AppianException {
    haul.updateIncomplete(manager, context, uuid, id, driver);
  }

  @Override
  protected void complete(H haul, U uuid, I id) throws AppianException {
    haul.complete(manager, context, uuid, id, driver);
  }

  /**
   * The temporary variants forward to the haul in the same way as the hooks above, with the same
   * manager, context and driver.
   */
  protected I createTemporary(H haul, U uuid) throws AppianException {
    return haul.createTemporary(manager, context, uuid, driver);
  }

  protected I updateTemporary(H haul, U uuid, I id) throws AppianException {
    return haul.updateTemporary(manager, context, uuid, id, driver);
  }

  protected void updateIncompleteTemporary(H haul, U uuid, I id) throws AppianException {
    haul.updateIncompleteTemporary(manager, context, uuid, id, driver);
  }

  protected void cleanupTemporary(H haul, U uuid, I id) throws AppianException {
    haul.cleanupTemporary(manager, context, uuid, id, driver);
  }

  @Override
  protected boolean requiresUpdate(H haul, U uuid, I id) {
    // The haul decides alone whether the existing object differs; returning false makes the base
    // class skip validation and update.
    return haul.requiresUpdate(manager, context, uuid, id, driver);
  }
}

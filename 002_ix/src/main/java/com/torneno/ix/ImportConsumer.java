/*
 * Moves one object through a fixed import sequence: apply parameterized properties, resolve
 * references, then either create or update the object, finish an earlier incomplete import, or
 * skip it, depending on the current pass. Each stage first logs a diagnostic and wraps any failure
 * in a ConsumerException carrying a stage-specific error code. Every such exception goes through
 * propagate, which can turn failures of locked dependent datatypes into a dedicated error.
 * Subclasses supply the stage hooks, and postTransportUpdate runs the completion hook once all
 * objects have been consumed.
 */
package com.torneno.ix;

import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.security.changelog.AuditLogLocationService;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Map;

public abstract class ImportConsumer<U, H, I> implements com.torneno.ix.Consumer<U, H, I> {

  public static final String CREATE_OBJECT_MSG = "Creating object.";
  public static final String UPDATE_OBJECT_MSG = "Updating existing object.";

  /**
   * Besides tagging diagnostics, the type is compared with the datatype type in propagate to
   * decide how failures are reported.
   */
  final Type<?, I, U> type;

  private final Diagnostics diagnostics;
  /**
   * Stored as a TransportDriver, but propagate casts it to ImportDriver, so it must actually be an
   * ImportDriver or every failure ends in a ClassCastException.
   */
  private final TransportDriver driver;

  ImportConsumer(final Type<?, I, U> type, final Diagnostics diagnostics, final TransportDriver driver) {
    this.type = type;
    this.diagnostics = diagnostics;
    this.driver = driver;
  }

  /**
   * Transports an object from one environment to another
   * @return the id for the object moved, especially <em>newly</em>
   *    created object
   */
  @Override
  public I consume(final H haul, final U uuid, I id, final Reference currentHaul) throws ConsumerException {
    try {
      diagnostics.addPackageDiagnostic(type, uuid, id, new Diagnostic("Setting import properties."));
      setParameterizedImportProperties(haul, uuid, id);
    } catch (Exception e) {
      // Failures here use the constructor without an explicit error code, unlike every later
      // stage.
      throw propagate(new ConsumerException(haul, type, uuid, id, e));
    }

    try {
      diagnostics.addPackageDiagnostic(type, uuid, id, new Diagnostic("Importing object references."));
      traverseReferences(haul, uuid, id);
    } catch (Exception e) {
      throw propagate(
        new ConsumerException(ErrorCode.IX_OBJECT_IMPORT_UNRESOLVED_REF, haul, type, uuid, id, e, Diagnostic.Level.ERROR)
      );
    }

    // On the first pass a null id means the object does not yet exist in the destination and is
    // created; any other id means it is updated in place.
    if (currentHaul.isFirstPass()) {
      if (id == null) {
        try {
          diagnostics.addPackageDiagnostic(type, uuid, id, new Diagnostic(CREATE_OBJECT_MSG));
          validateForCreate(haul, uuid);
          // Creation runs under the IMPORT_CREATE audit location so changes it makes are logged as
          // import creations; the returned id replaces the null.
          id =
              AuditLogLocationService.callWithLocation(AuditLogLocationService.Location.IMPORT_CREATE, () -> {
                return create(haul, uuid);
              });
        } catch (Exception e) {
          throw propagate(
            new ConsumerException(ErrorCode.IX_OBJECT_IMPORT_CREATE, haul, type, uuid, id, e, Diagnostic.Level.ERROR)
          );
        }
      } else {
        try {
          diagnostics.addPackageDiagnostic(type, uuid, id, new Diagnostic(UPDATE_OBJECT_MSG));
          // When no update is needed, neither validation nor update runs and the incoming id is
          // returned unchanged.
          if (requiresUpdate(haul, uuid, id)) {
            validateForUpdate(haul, uuid, id);
            id = update(haul, uuid, id);
          }
        } catch (Exception e) {
          throw propagate(
            new ConsumerException(ErrorCode.IX_OBJECT_IMPORT_UPDATE, haul, type, uuid, id, e, Diagnostic.Level.ERROR)
          );
        }
      }
    } else {
      // The final pass revisits objects first imported with some references nulled out, now that
      // those targets should exist.
      if (currentHaul.isFinalPass()) {
        try {
          diagnostics.addPackageDiagnostic(
            type, uuid, id, new Diagnostic("Updating object that was imported with some refereces nulled-out.")
          );
          // The id is copied into an effectively final local because the lambda cannot capture id,
          // which is reassigned elsewhere in this method.
          I idToUpdate = id;
          AuditLogLocationService.runWithLocation(AuditLogLocationService.Location.IMPORT_INCOMPLETE, () -> updateIncomplete(haul, uuid, idToUpdate));
        } catch (Exception e) {
          throw propagate(
            new ConsumerException(ErrorCode.IX_OBJECT_IMPORT_UPDATE, haul, type, uuid, id, e, Diagnostic.Level.ERROR)
          );
        }
      } else { // Intermediate pass.
        // Intermediate passes only log which references are still nulled out; the object is left
        // untouched and its id is returned as is.
        diagnostics.addPackageDiagnostic(
          type, uuid, id, new Diagnostic(
            "Object still has some references nulled-out, so skipping update. Nulled-out references: "
              + currentHaul.getNulledOutReferences()
          )
        );
      }
    }
    return id;
  }

  /**
   * Invoked after all objects have been consumed. This hook finishes any
   * operations required to complete the import of an object.
   */
  @Override
  public void postTransportUpdate(H haul, U uuid, I id) throws ConsumerException {
    try {
      diagnostics.addPackageDiagnostic(type, uuid, id, new Diagnostic("Finalizing imported object."));
      complete(haul, uuid, id);
    } catch (Exception e) {
      throw propagate(
        new ConsumerException(ErrorCode.IX_OBJECT_IMPORT_FINALIZE, haul, type, uuid, id, e, Diagnostic.Level.ERROR)
      );
    }
  }

  /**
   * It never returns normally; the return type only lets callers write throw propagate(...). A
   * datatype whose source id is among the locked dependent objects is rethrown under the
   * dependent-datatype error, chaining the original; anything else is rethrown unchanged.
   */
  private ConsumerException propagate(ConsumerException e) throws ConsumerException {
    Map<U, I> lockedDependentObjects = ((ImportDriver) driver).getHaulDataCache().getLockedDependentObjects(type);
    
    if (lockedDependentObjects.containsKey(e.getSourceId()) && Type.DATATYPE == type) {
      throw new ConsumerException(
        ErrorCode.IX_DEPENDENT_DATATYPE_TRANSPORT_FAILED, e.getHaul(), e.getType(), 
        e.getSourceId(), e.getDestinationId(), e, Diagnostic.Level.ERROR);
    }
    throw e;
  }

  protected abstract void setParameterizedImportProperties(final H haul, final U uuid, final I id) throws AppianException;

  protected abstract void traverseReferences(final H haul, final U uuid, final I id) throws Exception;

  protected abstract void validateForCreate(final H haul, final U uuid) throws Exception;

  protected abstract void validateForUpdate(final H haul, final U uuid, final I id) throws Exception;

  protected abstract I create(final H haul, final U uuid) throws Exception;

  protected abstract I update(final H haul, final U uuid, final I id) throws Exception;

  protected abstract void updateIncomplete(final H haul, final U uuid, final I id) throws Exception;

  protected abstract void complete(final H haul, final U uuid, final I id) throws Exception;

  /**
   * Unlike the other hooks, this declares no checked exceptions, though an unchecked one is still
   * caught and reported as an update failure.
   */
  protected abstract boolean requiresUpdate(final H haul, final U uuid, final I id);
}

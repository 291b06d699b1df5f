package com.torneno.ix;

import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Responsible for creating and/or updating imported objects.
 *
 * @param <U> The global object ID type, i.e. the value used to track an instance across
 *        multiple independent server transports, such as UUID.
 * @param <H> The Haul type containing data for each imported object.
 * @param <I> The local object ID type, i.e. the value used to track an instance within the
 *        source and destination of a single transport.
 */
public abstract class ImportConsumer<U, H, I> implements Consumer<U, H, I> {
  final Type<?, I, U> type;

  private final Diagnostics diagnostics;

  ImportConsumer(Type<?, I, U> type, Diagnostics diagnostics) {
    this.type = type;
    this.diagnostics = diagnostics;
  }

  /**
   * @throws ConsumerException If any dependent objects do not exist or if the creation or update
   *         failed.
   *
   * @return The identifier of created object.
   */
  @Override
  public I consume(H haul, U uuid, I id, Reference currentObject) throws ConsumerException {

    try {
      diagnostics.add(type, uuid, id, new Diagnostic("Importing object references."));
      traverseReferences(haul, uuid, id);
    } catch (Exception e) {
      throw new ConsumerException(ErrorCode.IX_OBJECT_IMPORT_UNRESOLVED_REF, haul, type, uuid, id, e);
    }

    if (currentObject.isFirstPass()) {
      // Create or update this object.
      if (id == null) {
        try {
          diagnostics.add(type, uuid, id, new Diagnostic("Creating object."));
          validateForCreate(haul, uuid);
          id = create(haul, uuid);
        } catch (Exception e) {
          throw new ConsumerException(ErrorCode.IX_OBJECT_IMPORT_CREATE, haul, type, uuid, id, e);
        }
      } else {
        try {
          diagnostics.add(type, uuid, id, new Diagnostic("Updating existing object."));
          validateForUpdate(haul, uuid, id);
          id = update(haul, uuid, id);
        } catch (Exception e) {
          throw new ConsumerException(ErrorCode.IX_OBJECT_IMPORT_UPDATE, haul, type, uuid, id, e);
        }
      }
    } else if (currentObject.isFinalPass()) {
      try {
        diagnostics.add(type, uuid, id, new Diagnostic("Updating object that was imported with some refereces nulled-out."));
        updateIncomplete(haul, uuid, id);
      } catch (Exception e) {
        throw new ConsumerException(ErrorCode.IX_OBJECT_IMPORT_UPDATE, haul, type, uuid, id, e);
      }
    } else {
      // This is still an intermediate pass since we haven't yet resolved all the dependencies.
      diagnostics.add(type, uuid, id, new Diagnostic("Object still has some references nulled-out, so skipping update."));
    }

    return id;
  }

  @Override
  public void postTransportUpdate(H haul, U uuid, I id) throws ConsumerException {
    try {
      diagnostics.add(type, uuid, id, new Diagnostic("Finalizing imported object."));
      complete(haul, uuid, id);
    } catch (Exception e) {
      throw new ConsumerException(ErrorCode.IX_OBJECT_IMPORT_FINALIZE, haul, type, uuid, id, e);
    }
  }

  /**
   * Allows implementations to traverse the references on the haul being imported.
   *
   * @param haul the haul being consumed (i.e. the representation of the object that will be imported into Appian)
   * @param uuid the GUID of the object to be imported
   * @param id the local ID of the object to be imported
   */
  protected abstract void traverseReferences(H haul, U uuid, I id) throws Exception;

  /**
   * Conduct a pre-creation validation of the object.
   */
  protected abstract void validateForCreate(H haul, U uuid) throws Exception;

  /**
   * Conduct a pre-update validation of the object.
   */
  protected abstract void validateForUpdate(H haul, U uuid, I id) throws Exception;

  /**
   * Attempt to create the object that has been imported.
   */
  protected abstract I create(H haul, U uuid) throws Exception;

  /**
   * Attempt to update an existing object.
   */
  protected abstract I update(H haul, U uuid, I id) throws Exception;

  /**
   * Attempt to update an existing object that was imported after that object has already been included
   * in a previous update operation.
   */
  protected abstract void updateIncomplete(H haul, U uuid, I id) throws Exception;

  /**
   * Performs any final operations on imported objects after all objects have been imported (that is,
   * after the final iterations of {@link #update(Object, Object, Object)} or
   * {@link #create(Object, Object)}.
   *
   * @throws Exception if an error was thrown during this method's processing
   */
  protected abstract void complete(H haul, U uuid, I id) throws Exception;
}

package com.torneno.ix;

import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Queries object data and retrieves all it's references, converting them to UUIDs.
 *
 * @param <I> Local ID Type unique to server
 * @param <H> Haul Type that holds and manipulates the data for an object. Every haul
 *        implementation will be unique, even through it's fields may be similar or mostly
 *        pass-through to the interface's method.
 * @param <U> Global ID Type that is common amoung servers
 */
public class ExportProducer<H extends Haul<I, U>, I, U> implements Producer<I, H, U> {

  private final Type<H, I, U> type;

  private final ServiceContext context;

  private final ServiceManager manager;

  private final ExportDriver driver;

  ExportProducer(Type<H, I, U> type, ServiceManager manager, ServiceContext context, ExportDriver driver) {
    this.type = type;
    this.context = context;
    this.manager = manager;
    this.driver = driver;
  }

  /**
   * Loads an objects data and retrieves and converts its references to UUIDs.
   *
   * @param id The id of the object to convert
   * @param uuid The uuid bound to the current object
   * @return a Haul of the given type retrieved from the object with local id, id
   * @throws ProducerException If the object data could not be retrieved by
   *         haul.populate(), or any of the object's references failed to convert to a uuid by
   *         Haul.bindIds().
   */
  @Override
  public H produce(I id, U uuid) throws ProducerException {
    H haul = type.getHaulInstance();

    /* Populate Haul data object before attempting to write it out. */
    try {
      driver.getDiagnostics().add(type, id, uuid, new Diagnostic("Retrieving object data."));
      haul.populate(manager, context, id, uuid, driver);
      driver.getDiagnostics().setObjectName(type, id, haul.getName());
    } catch (Exception e) {
      throw new ProducerException(ErrorCode.IX_OBJECT_EXPORT_DATA_RETRIEVAL, type, id, uuid, e);
    }

    /* Convert all references in the haul to uuids. */
    try {
      driver.getDiagnostics().add(type, id, uuid, new Diagnostic("Setting uuids of object references."));
      haul.bindIds(context, id, uuid, driver, driver.getDiagnostics());
    } catch (Exception e) {
      throw new ProducerException(ErrorCode.IX_OBJECT_EXPORT_UNRESOLVED_REF, type, id, uuid, e);
    }
    /* Return a finished Haul. */
    return haul;
  }
}

package com.torneno.ix;

import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * @param <U> The global object ID type, i.e. the value used to track an instance across
 *        multiple independent server transports, such as UUID.
 * @param <H> The haul type to use.
 * @param <I> The local object ID type, i.e. the value used to track an instance within the
 *        source and destination of a single transport, such as Long
 *
 * @see ExportProducer
 */
public class HaulImportConsumer<H extends Haul<I, U>, I, U> extends ImportConsumer<U, H, I> {

  private final ServiceContext context;

  private final ServiceManager manager;

  private final ImportDriver driver;

  public HaulImportConsumer(Type<H, I, U> type, ServiceManager manager, ServiceContext context, ImportDriver driver) {
    super(type, driver.getDiagnostics());
    this.context = context;
    this.manager = manager;
    this.driver = driver;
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
  protected void validateForCreate(H haul, U uuid) throws AppianException {
    haul.validateForCreate(manager, context, uuid, driver.getDiagnostics());
  }

  @Override
  protected void validateForUpdate(H haul, U uuid, I id) throws AppianException {
    haul.validateForUpdate(manager, context, uuid, id, driver.getDiagnostics());
  }

  @Override
  protected I create(H haul, U uuid) throws AppianException {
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

  protected I createTemporary(H haul, U uuid) throws AppianException {
    return haul.createTemporary(manager, context, uuid, driver);
  }

  protected void updateIncompleteTemporary(H haul, U uuid, I id) throws AppianException {
    haul.updateIncompleteTemporary(manager, context, uuid, id, driver);
  }

  protected void cleanupTemporary(H haul, U uuid, I id) throws AppianException {
    haul.cleanupTemporary(manager, context, uuid, id, driver);
  }
}

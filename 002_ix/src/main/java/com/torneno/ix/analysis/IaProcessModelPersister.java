/*
 * Adapts process models to the IaPersister contract. It accepts only the process-model type id,
 * takes id and uuid from the model, and caches the model itself. The role map is the native form
 * of the model's security.
 */
package com.torneno.ix.analysis;

import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.type.AppianTypeLong;

public class IaProcessModelPersister extends IaPersister<ProcessModel, Long, String> {

  public IaProcessModelPersister(IaPersisterContext ctx) {
    super(ctx);
  }

  @Override
  public boolean supports(Object type) {
    return AppianTypeLong.PROCESS_MODEL.equals(type);
  }

  @Override
  protected Long getType(ProcessModel value) {
    return AppianTypeLong.PROCESS_MODEL;
  }

  @Override
  protected Long getId(ProcessModel value) {
    return value.getId();
  }

  @Override
  protected String getUuid(ProcessModel value) {
    return value.getUuid();
  }

  @Override
  protected Object getObjectForIxCache(ProcessModel value) {
    return value;
  }

  @Override
  protected Object getRoleMapForIxCache(ProcessModel value) {
    return value.getSecurity().getNative();
  }

}

/*
 * Adapts process model folders to the IaPersister contract. It accepts only the
 * process-model-folder type id and reports that constant as the type. Id and uuid come from the
 * folder, the folder itself is cached, and null is given as its role map.
 */
package com.torneno.ix.analysis;

import com.torneno.suiteapi.process.ProcessModelFolder;
import com.torneno.type.AppianTypeLong;

public class IaProcessModelFolderPersister extends IaPersister<ProcessModelFolder, Long, String> {

  public IaProcessModelFolderPersister(IaPersisterContext ctx) {
    super(ctx);
  }

  @Override
  public boolean supports(Object type) {
    return AppianTypeLong.PROCESS_MODEL_FOLDER.equals(type);
  }

  @Override
  protected Long getType(ProcessModelFolder value) {
    return AppianTypeLong.PROCESS_MODEL_FOLDER;
  }

  @Override
  protected Long getId(ProcessModelFolder value) {
    return value.getId();
  }

  @Override
  protected String getUuid(ProcessModelFolder value) {
    return value.getUuid();
  }

  @Override
  protected Object getObjectForIxCache(ProcessModelFolder value) {
    return value;
  }

  @Override
  protected Object getRoleMapForIxCache(ProcessModelFolder value) {
    return null;
  }

}

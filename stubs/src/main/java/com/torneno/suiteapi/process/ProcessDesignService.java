/* Stand-in for the server platform (not part of ix): the process design service: process models with their versions,
 * security and dashboards, process model folders, and the events the models define. */
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.Security;
import com.torneno.suiteapi.common.exceptions.InvalidEventException;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;

public interface ProcessDesignService {
  /** Saves a new model as its first, unpublished version. */
  ProcessModel createProcessModel(ProcessModel pm);

  /** Saves the model as a new, unpublished version. */
  ProcessModel updateProcessModel(ProcessModel pm) throws InvalidProcessModelException;

  /** The latest version, published or not. */
  ProcessModel getProcessModel(Long id) throws InvalidProcessModelException;

  /** The latest published version; the latest version when none is published. */
  ProcessModel getProcessModelLatestPublishedVersion(Long id) throws InvalidProcessModelException;

  /** Saves the model as a new version and publishes it, unless it has errors. */
  ProcessModelWithErrors saveAndPublishProcessModel(ProcessModel pm, boolean keepLocked) throws InvalidProcessModelException;

  void unlockProcessModel(Long id, boolean force) throws InvalidProcessModelException;

  Security getSecurityForProcessModel(Long id) throws InvalidProcessModelException;

  void setSecurityForProcessModel(Long id, Security security) throws InvalidProcessModelException;

  /** The id of the model's dashboard page, or null. */
  Long getDashboardPageForProcessModel(Long id) throws InvalidProcessModelException;

  void setDashboardPageForProcessModel(Long id, Long pageId) throws InvalidProcessModelException;

  void removeDashboardPageForProcessModel(Long id) throws InvalidProcessModelException;

  /** The id of the dashboard page of the model's processes, or null. */
  Long getProcessDashboardPageForProcessModel(Long id) throws InvalidProcessModelException;

  void setProcessDashboardPageForProcessModel(Long id, Long pageId) throws InvalidProcessModelException;

  void removeProcessDashboardPageForProcessModel(Long id) throws InvalidProcessModelException;

  ProcessModelFolder createFolder(ProcessModelFolder folder);

  void updateFolder(ProcessModelFolder folder) throws InvalidFolderException;

  ProcessModelFolder getFolder(Long id) throws InvalidFolderException;

  /** The folders of the given ids, as a ProcessModelFolder[]; ids of no folder are left out. */
  ResultPage getFolders(Long[] ids);

  Security getSecurityForFolder(Long id) throws InvalidFolderException;

  void setSecurityForFolder(Long id, Security security) throws InvalidFolderException;

  /** The id of the model whose latest version defines the event. */
  Long getPmIdForEvent(String eventPersistentId) throws InvalidEventException;

  /** For each persistent id, the id of the model defining the event; result code 0 when found, -1 when not. */
  ResultList getEventsByPersistentId(String[] eventPersistentIds);
}

/* Stand-in for the server platform (not part of ix): the process design service with the calls of the impact-analysis index. */
package com.torneno.process.design;

import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;

public interface ExtendedProcessDesignService extends ProcessDesignService {
  /** The folders after the bookmark's id, in id order, at most pageSize of them. */
  ResultPageWithBookmark getTrackedProcessModelFolders(IdBookmark bookmark, int pageSize);

  Long[] getAllProcessModelIds();

  /** The model id of each uuid, null where no model has it. */
  Long[] getProcessModelIdsByUuids(String[] uuids) throws PrivilegeException;

  /** The latest version with its security. */
  ProcessModel getProcessModelForDependencyAnalysis(Long id) throws InvalidProcessModelException;
}

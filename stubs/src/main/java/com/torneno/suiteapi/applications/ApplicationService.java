/* Stand-in for the server platform (not part of ix): the application service. */
package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.AppianException;

public interface ApplicationService {
  Application getApplication(Long id) throws AppianException;

  /** Creates the application; returns its id. */
  Long create(Application application) throws AppianException;

  /** Saves the application as its new current version. */
  void save(Application application) throws AppianException;

  ApplicationRoleMap getRoleMap(Long id) throws AppianException;

  void setRoleMap(Long id, ApplicationRoleMap roleMap) throws AppianException;

  /**
   * A page of the applications (an Application[]), sorted by the column (Application.COLUMN_NAME or
   * ContentConstants.COLUMN_ID) in the order; count -1 means all of them.
   */
  ResultPage getApplicationsPaging(int start, int count, Integer sortColumn, Integer sortOrder, boolean includeDetails);
}

/* Stand-in for the server platform (not part of ix): the registry of the K engine's services. The change logs of the
 * collaboration, personalization and process-design engines are beans of the host's Spring context. */
package com.torneno.core.services;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.persistence.changes.ChangeLogService;

public enum Services {
  CHANGE_LOG;

  public ChangeLogService getCollaboration() {
    return ApplicationContextHolder.getBean("collaboration-change-log", ChangeLogService.class);
  }

  public ChangeLogService getPersonalization() {
    return ApplicationContextHolder.getBean("personalization-change-log", ChangeLogService.class);
  }

  public ChangeLogService getProcessDesign() {
    return ApplicationContextHolder.getBean("process-design-change-log", ChangeLogService.class);
  }
}

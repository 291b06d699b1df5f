/* Stand-in for the server platform (not part of ix): the process engine's helpers for process models being imported.
 * The process engine is not rebuilt: its models keep no activity-class instance ids or form save-as targets to fill in,
 * so both calls leave the model as it is. */
package com.torneno.process.xmlconversion;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.type.TypeService;

public final class ProcessPortServiceImpl {
  private ProcessPortServiceImpl() {
  }

  public static void populateAllAcAndAcpInstanceIdsForLocalIds(ProcessModel pm, ServiceContext sc) {
  }

  public static void populateFormElementsSaveAs(ProcessModel pm, TypeService ts) {
  }
}

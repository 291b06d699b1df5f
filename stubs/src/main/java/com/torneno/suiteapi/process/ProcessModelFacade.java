/* Stand-in for the server platform (not part of ix): the notes of a process model and its nodes, which the platform keeps
 * apart from the model: the process design service stores models without notes, and this facade reads and saves them. */
package com.torneno.suiteapi.process;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.process.design.ExtendedProcessDesignServiceImpl;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;

import java.util.HashMap;
import java.util.Map;

public final class ProcessModelFacade {
  private static final String MODEL_KEY = "model";

  private ProcessModelFacade() {
  }

  /** Puts the saved notes into the model and its nodes. */
  public static void updateProcessModelWithNotesContent(ProcessModel pm, ServiceContext sc) throws InvalidProcessModelException {
    setNotes(service(sc).getNotes(pm.getId()), pm);
  }

  /** Takes the notes out of the model and its nodes. */
  public static Map<String, Note[]> getNotesFromProcessModel(ProcessModel pm) {
    Map<String, Note[]> notes = new HashMap<>();
    notes.put(MODEL_KEY, pm.getNotes());
    pm.setNotes(null);
    for (int i = 0; i < pm.getProcessNodes().length; i++) {
      notes.put(nodeKey(i), pm.getProcessNodes()[i].getNotes());
      pm.getProcessNodes()[i].setNotes(null);
    }
    return notes;
  }

  /** Saves the notes of the (saved) model and puts them back into it. */
  public static void saveProcessModelAndNodeNotes(Map<String, Note[]> notes, ProcessModel pm, ServiceContext sc)
      throws InvalidProcessModelException {
    service(sc).setNotes(pm.getId(), notes);
    setNotes(notes, pm);
  }

  private static void setNotes(Map<String, Note[]> notes, ProcessModel pm) {
    pm.setNotes(notes.get(MODEL_KEY));
    for (int i = 0; i < pm.getProcessNodes().length; i++) {
      pm.getProcessNodes()[i].setNotes(notes.get(nodeKey(i)));
    }
  }

  private static String nodeKey(int index) {
    return "node." + index;
  }

  private static ExtendedProcessDesignServiceImpl service(ServiceContext sc) {
    return ApplicationContextHolder.getBean(ExtendedProcessDesignServiceImpl.class);
  }
}

/* Stand-in for the server platform (not part of ix): the conversion of activity classes of process models. For a dry-run
 * import, ix hands it the datatype binding and the process model uuid of the model being read, per thread. */
package com.torneno.process.xmlconversion;

import com.torneno.ix.binding.Binding;

import javax.xml.namespace.QName;

public final class ActivityClassConverter {
  public static final ThreadLocal<Binding<QName, Long>> DRY_RUN_DATATYPE_IMPORT_BINDING = new ThreadLocal<>();
  public static final ThreadLocal<String> DRY_RUN_PM_UUID = new ThreadLocal<>();

  private ActivityClassConverter() {
  }
}

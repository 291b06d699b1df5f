/*
 * Callback contract taking the import driver and service context; it declares no checked
 * exceptions.
 */
package com.torneno.ix;

import com.torneno.services.ServiceContext;

public interface ImportFinalizer {

  void finalize(ImportDriver driver, ServiceContext sc);
}

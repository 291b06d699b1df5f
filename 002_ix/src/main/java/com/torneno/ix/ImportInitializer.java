/*
 * Callback contract taking the import driver and service context; unlike ImportFinalizer, it may
 * throw AppianException.
 */
package com.torneno.ix;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianException;

public interface ImportInitializer {

  void initialize(ImportDriver driver, ServiceContext sc) throws AppianException;
}

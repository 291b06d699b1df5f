package com.torneno.ix.xml;

import com.torneno.ix.GlobalIdMapTypeMap;
import com.torneno.ix.ImportDriver;
import com.torneno.services.ServiceContext;

/**
 * A MutableCompositeXmlImportDriver allows additional packages to be added after it has been created.  This makes it more complicated to use,
 * but also more flexible.
 */
public class MutableCompositeXmlImportDriver extends AbstractCompositeXmlImportDriver {

  /**
   * Creates a MutableCompositeXmlImportDriver
   *
   * @param sc The ServiceContext object representing the current user
   */
  public MutableCompositeXmlImportDriver(ServiceContext sc) {
    super(sc, ImportDriver.OperationInvocation.TOP_LEVEL);
  }

  public GlobalIdMapTypeMap<XmlImportDriver> getDriverMap() {
    return driverMap;
  }

}

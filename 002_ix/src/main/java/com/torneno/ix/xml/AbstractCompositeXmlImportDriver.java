package com.torneno.ix.xml;

import com.torneno.common.AppianVersion;
import com.torneno.ix.GlobalIdMapTypeMap;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;

import java.io.InputStream;

/**
 * A {@link XmlImportDriver} that aggregates multiple {@link XmlImportDriver} objects.
 * <p>
 * A delegate is created for each distinct object to be imported in the IX and
 * inheriting classes can implement how to proceed with importing in a dry-run or
 * real import.
 *
 */
public abstract class AbstractCompositeXmlImportDriver
    extends XmlImportDriver {

  /*
   * Map that keeps track of driver that knows how to import each object.
   */
  protected final GlobalIdMapTypeMap<XmlImportDriver> driverMap = new GlobalIdMapTypeMap<XmlImportDriver>();

  protected AbstractCompositeXmlImportDriver(final ServiceContext context,
                                             final ImportDriver.OperationInvocation operationInvocation) {
    super(context, operationInvocation);
  }

  /*
   * Retrieve the InputStream from the appropriate child driver.
   */
  @Override
  public <H extends Haul<I, U>, I, U> InputStream createResourceInputStream(final Type<H, I, U> type,
                                                                            final U uuid,
                                                                            final String path) throws Exception {
    XmlImportDriver driver = driverMap.get(type).get(uuid);
    return driver.createResourceInputStream(type, uuid, path);
  }

  /*
   * Retrieve the InputStream from the appropriate child driver.
   */
  @Override
  public <H extends Haul<I, U>, I, U> InputStream createInputStream(final Type<H, I, U> type,
                                                                    final U uuid) throws Exception {
    XmlImportDriver driver = driverMap.get(type).get(uuid);
    return driver.createInputStream(type, uuid);
  }

  /*
   * Retrieve the correct child driver and perform the appropriate action with a cleanup on the InputStream.
   * @see com.torneno.ix.xml.XmlImportDriver#destroyResourceInputStream
   */
  @Override
  public <H extends Haul<I, U>, I, U> void destroyResourceInputStream(final Type<H, I, U> type,
                                                                      final U uuid,
                                                                      final String path,
                                                                      final InputStream is) throws Exception {
    XmlImportDriver driver = driverMap.get(type).get(uuid);
    driver.destroyResourceInputStream(type, uuid, path, is);
  }

  /*
   * Retrieve the correct child driver and perform the appropriate action with a cleanup on the InputStream.
   * @see com.torneno.ix.xml.XmlImportDriver#destroyInputStream
   */
  @Override
  public <H extends Haul<I, U>, I, U> void destroyInputStream(final Type<H, I, U> type,
                                                              final U uuid,
                                                              final InputStream is) throws Exception {
    XmlImportDriver driver = driverMap.get(type).get(uuid);
    driver.destroyInputStream(type, uuid, is);
  }

  /*
   * Retrieve the IX version the object associated with the UUID, type passed in was most recently updated by
   * from the correct child driver.
   * @see com.torneno.ix.xml.XmlImportDriver#getObjectIxVersion
   */
  @Override
  public <U> AppianVersion getObjectIxVersion(final Type<?, ?, U> type, final U uuid) {
    XmlImportDriver driver = driverMap.get(type).get(uuid);
    return driver.getObjectIxVersion(type, uuid);
  }
}

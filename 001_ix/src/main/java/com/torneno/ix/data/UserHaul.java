/*
 * Handles users keyed by a String id, but populate, create and update each throw
 * UnsupportedOperationException, so no user data is ever read or written through this class.
 * getName always returns null.
 */
package com.torneno.ix.data;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.AppianException;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UserHaul extends Haul<String, String> {

  @Override
  public LocaleString getName() {
    // No name is available because no user is ever loaded into this object.
    return null;
  }

  @Override
  protected void populate(ServiceManager manager, ServiceContext sc, String id, String uuid,
      ExportDriver driver) throws AppianException {
    throw new UnsupportedOperationException("This functionality is not yet supported.");
  }

  @Override
  protected String create(ServiceManager manager, ServiceContext sc, String uuid,
      ImportDriver driver) throws AppianException {
    throw new UnsupportedOperationException("This functionality is not yet supported.");
  }

  @Override
  protected String update(ServiceManager manager, ServiceContext sc, String uuid, String id,
      ImportDriver driver) throws AppianException {
    throw new UnsupportedOperationException("This functionality is not yet supported.");
  }

}

/*
 * Contract for migrating a haul object using its XML root element.
 */
package com.torneno.ix.xml;

import com.torneno.ix.Haul;

import org.w3c.dom.Element;

public interface IxMigration<D extends Haul> {

  public D migrate(D object, Element root) throws Exception;
}

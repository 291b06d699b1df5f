/* Stand-in for the server platform (not part of ix): the datatype model repository of a caller. The persistence models
 * are not rebuilt: every datatype's model is its XSD (see DatatypeXsdHelper). */
package com.torneno.type.model;

import com.torneno.services.ServiceContext;

public class DatatypeModelRepositoryProviderImpl implements DatatypeModelRepositoryProvider {
  private final ServiceContext sc;

  public DatatypeModelRepositoryProviderImpl(ServiceContext sc) {
    this.sc = sc;
  }
}

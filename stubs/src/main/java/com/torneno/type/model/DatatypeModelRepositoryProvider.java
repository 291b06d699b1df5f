/* Stand-in for the server platform (not part of ix): gives the persistence (ecore) models of datatypes. */
package com.torneno.type.model;

import com.torneno.suiteapi.common.Provider;

public interface DatatypeModelRepositoryProvider extends Provider {
}

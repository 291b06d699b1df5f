/* Stand-in for the server platform (not part of ix): the datatype service with the calls of the designer and of ix:
 * deactivated versions, type references, locks and the "importing" (incomplete) state of imported types. */
package com.torneno.type;

import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;

import javax.xml.namespace.QName;

public interface ExtendedTypeService extends TypeService {
  Datatype[] getTypeByQualifiedNames(QName[] qualifiedNames);

  /** The deactivated versions of the type's qualified name, the latest last, or null. */
  Datatype getLastVersionOfDeactivatedTypeByQualifiedName(QName qualifiedName);

  Long[] getDeactivatedVersions(Long id);

  void deactivateTypes(Long[] ids);

  /** The type and the types it references, directly or not, that have all the given flags (0: any). */
  Long[] getReferencedTypeIds(Long id, int flags);

  /** The type and the types that reference it, directly or not, that have all the given flags (0: any). */
  Long[] getReferencingTypeIds(Long id, int flags);

  void deleteIncompleteTypes(Long[] ids);

  void markTypeImportsComplete(Long[] ids);

  void unlockTypes(Long[] ids);

  /** Pages through the custom scalar types in id order, after the bookmark. */
  ResultPageWithBookmark getTrackedDatatypes(IdBookmark bookmark, int batchSize);

  boolean isDTEEnabledForDataStores();

  boolean isDTEEnabledForDataTypes();

  boolean isDTEEnabledForProcessModels();

  boolean isDTEEnabledForRules();
}

/*
 * Finalizes the import of data types as one all-or-nothing step. It runs only after every data
 * type has been transported. It then collects the ids of transported types that are still flagged
 * as importing, plus the importing types linked to them. If any data type failed, every
 * transported type is recorded as failed too, and the importing work is undone: created types are
 * unlocked when the extended type service has DTE enabled, and incomplete types are deleted
 * otherwise. If none failed and this is not a dry run, the collected types are marked as
 * completely imported.
 */
package com.torneno.ix.data;

import com.torneno.ix.CachingImportFinalizer;
import com.torneno.ix.FinalizerException;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.TransportException;
import com.torneno.ix.Type;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedTypeService;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class DatatypeImportFinalizer extends CachingImportFinalizer {

  public DatatypeImportFinalizer() {
    super(Type.DATATYPE);
  }

  @Override
  protected void doFinalize(ImportDriver driver, ServiceContext sc) {
    // Any QName still waiting here means data types were not handled first, so the import aborts
    // and the remaining set is passed as the error argument.
    Set<QName> remaining = driver.getRemaining().get(Type.DATATYPE);
    if (!remaining.isEmpty()) {
      throw new AppianRuntimeException(ErrorCode.IX_DATATYPES_MUST_GO_FIRST, remaining);
    }
    
    Map<QName, Long> transported = driver.getTransported().get(Type.DATATYPE);
    Map<QName, TransportException> failed = driver.getFailed().get(Type.DATATYPE);
    Map<QName, Long> resolved = driver.getResolved().get(Type.DATATYPE);
    Set<QName> unresolved = driver.getUnresolved().get(Type.DATATYPE);
    ExtendedTypeService ets = (ExtendedTypeService) ServiceLocator.getService(sc, "extended-type-service");
    
    // This is computed before the branch because both outcomes use it: the ids are deleted as
    // incomplete on failure without DTE, or marked complete on success.
    Long[] transportedImportingDatatypeIds = getTransportedReferencingAndReferencedImportingDatatypeIds(driver.get(Type.DATATYPE).getTransported().values(), ets);
    if (!failed.isEmpty()) {
      driver.getDiagnostics().addNoObjectAssociatedDiagnostic(new Diagnostic(
              "Data types with the following QNames failed, so all data types will fail:" + failed.keySet()));
      if (ets.isDTEEnabledForDataTypes()) {
        // With DTE the ids come from every type id the haul cache recorded as created, not from
        // the transported set, and those types are unlocked rather than deleted.
        Set<Long> allLockedDatatypeIds = new HashSet<>();
        allLockedDatatypeIds.addAll(driver.getHaulDataCache().getAllTypeIdsCreated());
        driver.getDiagnostics().addNoObjectAssociatedDiagnostic(new Diagnostic("Data types with the following ids will be reactivated: " + allLockedDatatypeIds));
        ets.unlockTypes(allLockedDatatypeIds.toArray(new Long[0]));
      } else {
        driver.getDiagnostics().addNoObjectAssociatedDiagnostic(new Diagnostic("Deleting \"importing\" types for all transported types and their dependents: " + Arrays.toString(transportedImportingDatatypeIds)));
        ets.deleteIncompleteTypes(transportedImportingDatatypeIds);
      }
      // Every transported data type is marked as failed as well
      for (QName qName : ImmutableSet.copyOf(transported.keySet())) {
        AppianException cause;
        // Types held by the haul cache as locked target objects get the package-level error code.
        // All others get the dependent error code, which takes an extra null argument.
        if (driver.getHaulDataCache().getLockedTargetObjects(Type.DATATYPE).containsKey(qName)){
          cause = new AppianException(ErrorCode.IX_PACKAGE_DATATYPE_TRANSPORT_FAILED_DUE_TO_OTHER_DATATYPE_FAILURE, 
                  qName);
        }else{
          cause = new AppianException(ErrorCode.IX_DEPENDENT_DATATYPE_TRANSPORT_FAILED_DUE_TO_OTHER_DATATYPE_FAILURE, 
                  qName, 
                  null);
        }
        TransportException e = new FinalizerException(Type.DATATYPE, qName, cause);
        driver.getDiagnostics().addPackageDiagnostic(Type.DATATYPE, qName, null, new Diagnostic(e.getLevel(), e));
        failed.put(qName, e);
      }
      // No data type counts as resolved after this point. For example, with A and B transported
      // and C failed, failed ends as {A, B, C}, resolved is empty, and unresolved gains A, B and
      // C.
      resolved.clear();
      unresolved.addAll(failed.keySet());
    } else if (!driver.isDryRun() && transportedImportingDatatypeIds.length > 0) {
      driver.getDiagnostics().addNoObjectAssociatedDiagnostic(new Diagnostic("All data types successfully transported and will be marked as complete."));
      ets.markTypeImportsComplete(transportedImportingDatatypeIds);
    }
  }
  
    /*
      Collects the ids of the importing data types that reference or are referenced by
      the transported data types that are still importing.
    */
    private static Long[] getTransportedReferencingAndReferencedImportingDatatypeIds(Collection<Long> transportedDtIds, ExtendedTypeService ets) {
        List<Long> dtIdsToFinalizeOrDeleteList = new ArrayList<>();
        dtIdsToFinalizeOrDeleteList.addAll(transportedDtIds);
        Long[] dtIdsToFinalizeOrDelete = dtIdsToFinalizeOrDeleteList.toArray(new Long[0]);
        // All transported types are fetched in one call, and only those with flag 16 are kept.
        Datatype[] transportedDatatypes = ets.getTypes(dtIdsToFinalizeOrDelete);
        List<Long> transportedImportingDatatypeIdsList = new ArrayList<>();

        // flag 16 marks a data type that is still importing
        for (Datatype transportedDatatype : transportedDatatypes) {
            if (transportedDatatype.hasFlag(16)) {
                transportedImportingDatatypeIdsList.add(transportedDatatype.getId());
            }
        }

        // A set keeps each id once, even when a type is both transported and linked to another
        // importing type. The order of the returned array is not defined.
        Set<Long> result = new HashSet<>(transportedImportingDatatypeIdsList);

        for (Long dtId : transportedImportingDatatypeIdsList) {
            // Links are followed one level only, and the added ids are not expanded further. For
            // example, if importing type 5 references 7 and is referenced by 9, the result is {5,
            // 7, 9}.
            Long[] referencingTypeIds = ets.getReferencingTypeIds(dtId, 16);
            Long[] referencedTypeIds = ets.getReferencedTypeIds(dtId, 16);
            Collections.addAll(result, referencingTypeIds);
            Collections.addAll(result, referencedTypeIds);
        }
        return result.toArray(new Long[0]);
    }
}

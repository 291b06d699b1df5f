/*
 * Runs at the start of an import to lock the package's data types and the types they depend on
 * before any data type is transported. It reads the data-type QNames still to be transported from
 * the driver and locks the matching target types. It then locks their dependents, and unlocks the
 * targets again if that second step fails. Dependents that are neither list nor scalar types are
 * added back into the same remaining set so they are transported too. The driver's haul data cache
 * then gets QName-to-id maps and created-id entries for both groups.
 */
package com.torneno.ix.data;

import com.torneno.ix.ImportDriver;
import com.torneno.ix.ImportInitializer;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.config.xsd.XsdImporter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * Locks the target and dependent data types. Populates the haul data cache 
 * with the QNames and the ids of the locked datatypes. If DTE is not enabled, then this does nothing.
 */
public class DatatypeImportInitializer implements ImportInitializer{
  
    private static final Logger LOG = Logger.getLogger(DatatypeImportInitializer.class);
    
    /*
      Precondition: data types will be the first package objects to transport.
    */
    @Override
    public void initialize(ImportDriver driver, ServiceContext sc) throws AppianException {
        ExtendedTypeService ets = (ExtendedTypeService) ServiceLocator.getService(sc, "extended-type-service");
        // This is the live set held by the driver, so the additions made to it further down change
        // what remains to be transported.
        Set<QName> qNames = driver.getRemaining().get(Type.DATATYPE);
        LOG.debug("Package data types:" + qNames);
        // Nothing is locked or cached when the service reports DTE disabled for data types or the
        // package carries no data types.
        if (!ets.isDTEEnabledForDataTypes() || qNames.isEmpty()) {
            return;
        }
        Long[] lockedTargetDtIds = XsdImporter.lockTargetTypesIx(qNames.toArray(new QName[0]), ets);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Target data types were locked with the following ids:" + Arrays.toString(lockedTargetDtIds));
        }
        // Unlock the targets if locking the dependents fails.
        Datatype[] lockedDependentDts;
        try {
          lockedDependentDts = XsdImporter.lockDependentTypesIx(lockedTargetDtIds, ets);
        } catch (Exception e) {
          // Releases the target locks taken above so a failed dependent lock leaves none of them
          // held, then rethrows the original exception.
          ets.unlockTypes(lockedTargetDtIds);
          throw e;
        }
        Long[] lockedDependentDtIds = new Long[lockedDependentDts.length];
        for (int i = 0; i < lockedDependentDts.length; i++) {
            lockedDependentDtIds[i] = lockedDependentDts[i].getId();
        }
        Set<QName> lockedDependentQNames = new HashSet<>();
        for (Datatype dt : lockedDependentDts) {
            lockedDependentQNames.add(dt.getQualifiedName());
            // List types and scalar variants are locked and cached but not queued; for example a
            // dependent whose local part is Foo?scalar is skipped here.
            if (!dt.isListType() && !isScalarType(dt)) {
                driver.getRemaining().get(Type.DATATYPE).add(dt.getQualifiedName());
                LOG.debug("A dependent data type with the following QName was added to the remaining list of data types to transport:" + dt.getQualifiedName().toString());
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Dependent data types were locked with the following ids:" + Arrays.toString(lockedDependentDtIds));
            LOG.debug("Dependent data types with the following QNames were locked:" + lockedDependentQNames);
        }
        // Target locking returned only ids, so the full types are fetched to get the QNames needed
        // for the target map.
        Datatype[] lockedTargetDts = ets.getTypes(lockedTargetDtIds);
        populateLockedDatatypesMap(driver.getHaulDataCache().getLockedTargetObjects(Type.DATATYPE), lockedTargetDts);
        populateLockedDatatypesMap(driver.getHaulDataCache().getLockedDependentObjects(Type.DATATYPE), lockedDependentDts);
        // Every locked id, target and dependent alike, goes into the haul cache's set of created
        // type ids.
        Collections.addAll(driver.getHaulDataCache().getAllTypeIdsCreated(), lockedTargetDtIds);
        Collections.addAll(driver.getHaulDataCache().getAllTypeIdsCreated(), lockedDependentDtIds);
    }

    private boolean isScalarType(Datatype dt){
        return dt.getQualifiedName().getLocalPart().endsWith("?scalar");
    }

    /**
     * Puts one QName-to-id entry per datatype into the given cache map; if a QName repeats, the
     * later id overwrites the earlier one.
     */
    private static void populateLockedDatatypesMap(Map<QName, Long> lockedDatatypesMap, Datatype[] lockedDatatypes) {
        for (Datatype dt: lockedDatatypes) {
            lockedDatatypesMap.put(dt.getQualifiedName(), dt.getId());
        }
    }
}

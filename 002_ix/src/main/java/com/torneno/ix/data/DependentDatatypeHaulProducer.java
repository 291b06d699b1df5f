/*
 * Builds a fresh data type haul for a locked dependent type from the last deactivated version with
 * that qualified name. It renders that version to an XSD schema, renames the schema's first type
 * definition to the QName's local part, and stores the schema's DOM element as the haul's raw XSD.
 */
package com.torneno.ix.data;

import com.torneno.ix.DependentHaulProducer;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.config.xsd.DatatypeXsdHelper;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.model.DatatypeModelRepositoryProviderImpl;

import javax.xml.namespace.QName;

import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTypeDefinition;

public class DependentDatatypeHaulProducer implements DependentHaulProducer<DatatypeHaul, Long, QName> {

    /**
     * Generates xsd for the last deactivated version of a locked dependent data type
     * and uses it to create a new data type haul.
     */
    @Override
    public DatatypeHaul produce(QName uuid, ServiceContext sc) throws AppianException {
        ExtendedTypeService ets = (ExtendedTypeService) ServiceLocator.getService(sc, "extended-type-service");
        DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);
        Datatype lastVersionOfLockedDependent = ets.getLastVersionOfDeactivatedTypeByQualifiedName(uuid);
        DatatypeXsdHelper xsdHelper = new DatatypeXsdHelper(lastVersionOfLockedDependent, ets, dtmRepoProvider, true);
        XSDSchema xsdSchema = xsdHelper.getXsdSchema();
        // Only index 0 is used, so the dependent type is expected to be the schema's first type
        // definition; an empty list would make get throw.
        XSDTypeDefinition xsdTypeDefinition = (XSDTypeDefinition) xsdSchema.getTypeDefinitions().get(0);
        // Only the local name is set here; the namespace of the definition is left as the helper
        // produced it.
        xsdTypeDefinition.setName(uuid.getLocalPart());
        DatatypeHaul haul = new DatatypeHaul();
        haul.setRawXsdSchema(xsdSchema.getElement());
        return haul;
    }
}

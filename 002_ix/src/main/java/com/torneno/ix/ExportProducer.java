/*
 * Builds one exported object for a given type, local id and uuid in three guarded stages: filling
 * a new haul from services, binding its object references to uuids, and, when the haul offers
 * parameterized export properties, registering them with the driver. Each stage first records a
 * package diagnostic naming the step. Any exception in a stage is wrapped in a ProducerException
 * with an error code specific to that stage, at ERROR level, so the failing step can be told from
 * the code alone.
 */
package com.torneno.ix;

import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;

public class ExportProducer<H extends Haul<I, U>, I, U> implements Producer<I, H, U> {

    private final ServiceManager manager;
    private final ServiceContext context;
    private final Type<H, I, U> type;
    private final ExportDriver driver;

    ExportProducer(final Type<H, I, U> type, final ServiceManager manager, final ServiceContext context, final ExportDriver driver) {
        super();
        this.type = type;
        this.context = context;
        this.manager = manager;
        this.driver = driver;
    }

    @Override
    public H produce(I id, U uuid) throws ProducerException {
        // The haul comes from the type and is then filled in place by the stages below.
        H haul = type.getHaulInstance();

        try {
            driver.getDiagnostics().addPackageDiagnostic(this.type, id, uuid,
                    new Diagnostic("Retrieving object data."));
            haul.populate(manager, context, id, uuid, driver);
            // The diagnostic name is set only after populate succeeds, because the name is read
            // from the populated haul.
            driver.getDiagnostics().setObjectName(type, id, haul.getName());
        } catch (Exception e) {
            throw new ProducerException(ErrorCode.IX_OBJECT_EXPORT_DATA_RETRIEVAL, type, id, uuid, e, Diagnostic.Level.ERROR);
        }

        try {
            driver.getDiagnostics().addPackageDiagnostic(this.type, id, uuid,
                    new Diagnostic("Setting uuids of object references."));
            // Binding works on data loaded by populate, so this stage must follow the first one.
            haul.bindIds(context, id, uuid, driver, driver.getDiagnostics());
        } catch (Exception e) {
            throw new ProducerException(ErrorCode.IX_OBJECT_EXPORT_UNRESOLVED_REF, type, id, uuid, e, Diagnostic.Level.ERROR);
        }

        // When no properties are present, registration is skipped and no diagnostic is recorded
        // for it.
        Optional<ParameterizedExportProperties> exportProperties = haul.getParameterizedExportProperties();
        if (exportProperties.isPresent()) {
            try {
                driver.getDiagnostics().addPackageDiagnostic(this.type, id, uuid,
                    new Diagnostic("Registering export properties."));
                driver.registerExportedProperties(type, haul.getName(), uuid, exportProperties.get());
            } catch (Exception e) {
                throw new ProducerException(ErrorCode.IX_OBJECT_EXPORT_PARAMETER_CREATE_FAILED, type, id, uuid, e,
                        Diagnostic.Level.ERROR);
            }
        }

        return haul;
    }

}

package com.torneno.ix;

import com.torneno.applications.ImportDetails;
import com.torneno.applications.ImportResultHelper;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.ix.xml.XmlZipExportDriver;
import com.torneno.ix.xml.XmlZipImportDriver;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.type.ExtendedTypeService;

import java.io.File;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;

/**
 * Facade for updating datatype references by exporting the selected objects and importing them again.
 */
public class UpdateDatatypeImpactsFacade {

  private final ServiceContextProvider scp;

  public UpdateDatatypeImpactsFacade(ServiceContextProvider scp) {
    this.scp = scp;
  }

  /**
   * Exports the selected objects to a temporary package and imports that package again.
   *
   * @param selectedIdMap objects to be updated or null
   * @return ImportDetails of the import
   */
  public ImportDetails updateDatatypeReferences(LocalIdMap selectedIdMap) {
    try {
      return updateDatatypeReferencesInternal(selectedIdMap);
    } catch (Exception e) {
      throw new AppianObjectRuntimeException("There was an error updating the datatype dependents", e);
    }
  }

  private ImportDetails updateDatatypeReferencesInternal(LocalIdMap selectedIdMap) throws Exception {
    File tempFile = null;
    try {
      String packageName = "ApplicationDesignerIaUpdate";
      // Create a zip file with datatypes to be updated.
      tempFile = File.createTempFile(packageName, ".zip");
      String tempFilePath = tempFile.getAbsolutePath();
      ServiceContext sc = scp.get();

      ExportDriver exportDriver = new XmlZipExportDriver(sc, tempFilePath) {
        @Override
        public boolean bindDeactivatedDatatypes() {
          return true;
        };
      };

      if (selectedIdMap != null) {
        exportDriver.getRemaining().addAll(selectedIdMap);
      }

      // Populate the zip file.
      exportDriver.runTransport();

      // Deactivate the exported datatypes unless DTE is enabled for data types.
      Map<Long,QName> transportedDatatypes = exportDriver.getTransported().getBindings(Type.DATATYPE);
      ExtendedTypeService ets = (ExtendedTypeService) ServiceLocator.getService(ServiceContextFactory.getAdministratorServiceContext(),
          "extended-type-service");
      if (!ets.isDTEEnabledForDataTypes() && !transportedDatatypes.isEmpty()) {
        ets.deactivateTypes(transportedDatatypes.keySet().toArray(new Long[]{}));
      }

      // Import the exported package again.
      ImportDriver importDriver = new XmlZipImportDriver(sc, tempFilePath);
      importDriver.runTransport();

      // Get ImportDetails for the import.
      ImportResultHelper importResultHelper = new ImportResultHelper();
      ImportDetails importDetails = importResultHelper.getImportDetails(importDriver, packageName, sc);

      return importDetails;
    } finally {
      // Cleanup
      FileUtils.deleteQuietly(tempFile);
    }
  }
}

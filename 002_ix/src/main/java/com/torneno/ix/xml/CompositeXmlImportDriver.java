package com.torneno.ix.xml;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.GlobalIdMapTypeMap;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.type.external.DataStoreSchemaService;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * A {@link XmlImportDriver} that aggregates multiple {@link XmlImportDriver} objects.
 * <p>
 * A delegate is created for each distinct object to be imported in the IX.
 * Each child delegate is used by the composite object to drive the import.
 *
 */
public class CompositeXmlImportDriver extends AbstractCompositeXmlImportDriver {

  private final Set<XmlImportDriver> drivers;

  public CompositeXmlImportDriver(final ServiceContext context, final Set<XmlImportDriver> drivers) throws DuplicateObjectException {
    super(context, ImportDriver.OperationInvocation.TOP_LEVEL);
    this.drivers = drivers;
    for (XmlImportDriver driver : drivers) {
      GlobalIdMap remaining = driver.getRemaining();
      GlobalIdMapTypeMap<XmlImportDriver> replaced = driverMap.put(remaining, driver);
      if (!replaced.isEmpty()) {
        throw new DuplicateObjectException(getDuplicateObjectsString(replaced.getGlobalIdMap()));
      }
      // add remaining objects to driver to track the targets that are to be imported.
      getRemaining().addAll(remaining);
      // add unresolved objects to driver to track the dependencies of import.
      getUnresolved().addAll(driver.getUnresolved());
    }
  }

  /**
   * Validate the schemas of the data stores affected by the import and update them in the database
   */
  @Override
  protected void complete() throws Exception {
    super.complete();
    if (!isDryRun()) {
      DataStoreSchemaImportHelper helper = new DataStoreSchemaImportHelper(this,
          ApplicationContextHolder.getBean(DataStoreSchemaService.class));
      helper.verifyPersistedDataStoreSchemas();
    }
  }

  @Override
  public void dispose() throws Exception {
    for (XmlImportDriver driver : drivers) {
      driver.dispose();
    }
  }

  private String getDuplicateObjectsString(GlobalIdMap duplicateObjects) {
    List<String> resultsPerType = Lists.newArrayList();

    for (Type<?, ?, ?> ixType : Type.ALL_TYPES) {
      Set<?> duplicateUuidsForType = duplicateObjects.get(ixType);
      if (!duplicateUuidsForType.isEmpty()) {
        resultsPerType.add(ixType.toString() + ": " + duplicateUuidsForType);
      }
    }

    return String.join(" ", resultsPerType);
  }

}

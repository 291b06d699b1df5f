/* Stand-in for the server platform (not part of ix): the result of checking a data store against its database. */
package com.torneno.type.external;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {
  private final List<String> dataSourceValidationItems = new ArrayList<>();
  private final List<String> mappingAnnotationsValidationItems = new ArrayList<>();
  private final List<String> schemaValidationItems = new ArrayList<>();

  public boolean isValid() {
    return dataSourceValidationItems.isEmpty() && mappingAnnotationsValidationItems.isEmpty() && schemaValidationItems.isEmpty();
  }

  public List<String> getDataSourceValidationItems() {
    return dataSourceValidationItems;
  }

  public List<String> getMappingAnnotationsValidationItems() {
    return mappingAnnotationsValidationItems;
  }

  public List<String> getSchemaValidationItems() {
    return schemaValidationItems;
  }
}

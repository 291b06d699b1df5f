/*
 * Holds an ordered list of exportable field names together with a locale-based name function and
 * an optional locale-based instruction function. Callers add field names with addProperty, test
 * for one with containsField, or iterate the properties in the order they were added.
 */
package com.torneno.ix;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

/**
 * This class contains all of the properties that a parameterized object can be
 * exported with. It also hold information about retrieving a human-readable
 * name and instruction associated with the object.
 */
public class ParameterizedExportProperties implements Iterable<ParameterizedExportProperties.ExportProperty> {

  /**
   * Kept in insertion order, and duplicates are allowed because addProperty does not check for an
   * existing entry.
   */
  private final List<ExportProperty> exportProperties;
  private final Function<Locale, String> nameFunction;
  private final Optional<Function<Locale, String>> instructionFunction;

  public static class ExportProperty {

    private final String fieldName;

    public ExportProperty(String fieldName) {
      super();
      this.fieldName = fieldName;
    }

    public String getFieldName() {
      return fieldName;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
              .add("fieldName", fieldName)
              .toString();
    }
  }

  public ParameterizedExportProperties(Function<Locale, String> nameFunction) {
    // Passes an empty Optional, so getInstructionFunction returns empty for objects built through
    // this constructor.
    this(nameFunction, Optional.<Function<Locale, String>>empty());
  }

  public ParameterizedExportProperties(Function<Locale, String> nameFunction, Optional<Function<Locale, String>> instructionFunction) {
    super();
    this.nameFunction = nameFunction;
    this.instructionFunction = instructionFunction;
    // Starts empty and grows only through addProperty; both functions are stored exactly as given.
    this.exportProperties = Lists.newArrayList();
  }

  /**
   * Callers wanting one entry per name should test containsField first, since this appends a
   * repeat name as a second entry.
   */
  public void addProperty(String fieldName) {
    exportProperties.add(new ExportProperty(fieldName));
  }

  /**
   * Linear scan using exact, case-sensitive equals; an empty list gives false.
   */
  public boolean containsField(String fieldName) {
    return exportProperties.stream().anyMatch(exportProperty -> exportProperty.getFieldName().equals(fieldName));
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("exportProperties", exportProperties)
            .toString();
  }

  @Override
  public Iterator<ExportProperty> iterator() {
    // Iterates the live backing list, so removing through this iterator removes the property
    // itself.
    return exportProperties.iterator();
  }

  public Function<Locale, String> getNameFunction() {
    return nameFunction;
  }

  public Optional<Function<Locale, String>> getInstructionFunction() {
    return instructionFunction;
  }
}

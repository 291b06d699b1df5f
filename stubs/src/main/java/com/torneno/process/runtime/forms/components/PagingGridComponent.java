/* Stand-in for the server platform (not part of ix): the read-only paging grid form component. */
package com.torneno.process.runtime.forms.components;

public final class PagingGridComponent {
  private PagingGridComponent() {
  }

  /** The settings of the component that hold typed values: the data source and the row validation. */
  public enum Properties {
    DATA_SOURCE("dataSource"), ROW_VALIDATION("rowValidation");

    private final String property;

    Properties(String property) {
      this.property = property;
    }

    public String getProperty() {
      return property;
    }
  }
}

/* Stand-in for the server platform (not part of ix): the short form of a record type in lists. */
package com.torneno.record.domain;

public class RecordTypeSummary {
  private final Long id;

  public RecordTypeSummary(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }
}

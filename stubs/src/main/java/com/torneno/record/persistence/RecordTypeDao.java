/* Stand-in for the server platform (not part of ix): the record type table; only its views are named by callers. */
package com.torneno.record.persistence;

public class RecordTypeDao {
  /** How much of a record type is loaded: all of it, or what an export template needs (the stand-in keeps the same for both). */
  public enum View {
    Full, Template
  }
}

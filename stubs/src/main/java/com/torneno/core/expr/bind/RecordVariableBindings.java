/* Stand-in for the server platform (not part of ix): the variables bound in a record type's expressions. */
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

public final class RecordVariableBindings {
  public static final Id RV_ID = new Id(Domain.RV, "id");
  public static final Id RV_RECORD = new Id(Domain.RV, "record");

  private RecordVariableBindings() {
  }
}

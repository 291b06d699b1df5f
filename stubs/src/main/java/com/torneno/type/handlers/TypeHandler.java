/* Stand-in for the server platform (not part of ix): the type-specific handling of the values of a datatype. The
 * expression engine is not rebuilt: the interior expressions of an activity-class parameter are the texts of its XML
 * elements. */
package com.torneno.type.handlers;

import com.torneno.ix.data.binders.datatype.DatatypeImportBinding;
import com.torneno.suiteapi.type.Datatype;

import org.jdom.Element;

public class TypeHandler {
  public Object convertInteriorExpressionsFromXml(Element[] expressions, Datatype datatype, DatatypeImportBinding binding) {
    Object[] result = new Object[expressions.length];
    for (int i = 0; i < expressions.length; i++) {
      result[i] = expressions[i] == null ? null : expressions[i].getText();
    }
    return result;
  }
}

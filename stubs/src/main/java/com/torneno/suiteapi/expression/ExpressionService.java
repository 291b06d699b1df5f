/* Stand-in for the server platform (not part of ix): the design-time expression service. The ix program only hands it to
 * the query rule repository; the expression engine is not rebuilt. */
package com.torneno.suiteapi.expression;

public interface ExpressionService {
}

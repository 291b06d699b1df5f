/* Stand-in for the server platform (not part of ix): the design-time expression service (the engine is not rebuilt). */
package com.torneno.suiteapi.expression;

public class ExpressionServiceImpl implements ExpressionService {
}

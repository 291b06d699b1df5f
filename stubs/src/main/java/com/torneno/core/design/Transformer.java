/* Stand-in for the server platform (not part of ix): a step applied to every expression of a process model. */
package com.torneno.core.design;

import com.torneno.process.validation.Location;

public interface Transformer {
  /** The expression at the location, transformed; collecting transformers return it unchanged. */
  String transform(String expression, Location location);
}

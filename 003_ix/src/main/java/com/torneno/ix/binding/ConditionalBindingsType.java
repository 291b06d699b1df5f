package com.torneno.ix.binding;

/**
 * When the variable bindings of a foreign key apply: always, or only when the object being
 * foreign-keyed says so (see {@link HasConditionalVariableBindings}).
 */
public enum ConditionalBindingsType {
  notConditional,
  /**
   * With this value the bindings apply only when the object being foreign-keyed answers true for
   * it.
   */
  recordListViewTypeIsFeed
}

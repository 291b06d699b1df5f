package com.torneno.ix.binding;

/**
 * An object whose properties decide whether conditional {@link VariableBindings} apply to it.
 */
public interface HasConditionalVariableBindings {
  /**
   * Asked once for each kind of condition. The enum doc says notConditional bindings apply without
   * asking.
   */
  boolean shouldUseConditionalVariableBindings(ConditionalBindingsType conditionalBindingsType);
}

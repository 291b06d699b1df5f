/*
 * Defines the fixed sets of record variable ids that an expression may bind, each paired with the
 * condition under which that set applies. Callers read the ids through getBindings, or first pass
 * an object to resolveConditionalVariableBindings, which keeps this constant or falls back to
 * NONE.
 */
package com.torneno.ix.binding;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.RecordVariableBindings;
import com.google.common.collect.ImmutableList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.List;

import javax.annotation.concurrent.Immutable;

@Immutable
public enum VariableBindings {

  NONE(Collections.EMPTY_LIST, ConditionalBindingsType.notConditional),
  RECORD_TYPE(ImmutableList.of(RecordVariableBindings.RV_ID, RecordVariableBindings.RV_RECORD), ConditionalBindingsType.notConditional),
  /**
   * Holds the same ids as RECORD_TYPE, but resolution keeps them only when the object accepts the
   * recordListViewTypeIsFeed condition.
   */
  FEED_CONDITIONAL_RECORD_TYPE(ImmutableList.of(RecordVariableBindings.RV_ID, RecordVariableBindings.RV_RECORD),
      ConditionalBindingsType.recordListViewTypeIsFeed);

  private final List<Id> bindings;
  private final ConditionalBindingsType conditionalBindingsType;

  VariableBindings(final List<Id> bindings, final ConditionalBindingsType conditionalBindingsType) {
    this.bindings = bindings;
    this.conditionalBindingsType = conditionalBindingsType;
  }

  @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "The bindings collection is immutable")
  public List<Id> getBindings() {
    return bindings;
  }

  /**
   * Allows {@link VariableBindings} to conditionally resolve based on properties of the object
   * being foreign-keyed. Default behavior is to have zero variable bindings
   */
  public VariableBindings resolveConditionalVariableBindings(Object object) {
    // NONE and RECORD_TYPE resolve to themselves whatever object is passed.
    if (conditionalBindingsType == ConditionalBindingsType.notConditional) {
      return this;
    }
    // A null object fails this instanceof test too, so it resolves to NONE.
    if (!(object instanceof HasConditionalVariableBindings)) {
      return NONE;
    }

    if (((HasConditionalVariableBindings) object).shouldUseConditionalVariableBindings(conditionalBindingsType)) {
      return this;
    }
    return NONE;
  }

}

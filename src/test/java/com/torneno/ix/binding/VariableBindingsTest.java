/*
 * Checks how resolveConditionalVariableBindings chooses its result. Conditional bindings such as
 * FEED_CONDITIONAL_RECORD_TYPE resolve to themselves only for a HasConditionalVariableBindings
 * object that asks for their condition, and to NONE otherwise, including for an object of any
 * other class. Unconditional bindings such as RECORD_TYPE resolve to themselves for any object,
 * null included.
 */
package com.torneno.ix.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.torneno.core.expr.bind.RecordVariableBindings;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class VariableBindingsTest {

  /** A record list view that asks for the conditional bindings only when it is a feed. */
  private static final class ListView implements HasConditionalVariableBindings {
    private final boolean feed;

    ListView(boolean feed) {
      this.feed = feed;
    }

    @Override
    public boolean shouldUseConditionalVariableBindings(ConditionalBindingsType type) {
      // True only for the feed condition and only when the view was built as a feed; any other
      // condition type is declined.
      return type == ConditionalBindingsType.recordListViewTypeIsFeed && feed;
    }
  }

  @Test
  void conditionalBindingsApplyOnlyWhenTheObjectAsksForThem() {
    VariableBindings feedBindings = VariableBindings.FEED_CONDITIONAL_RECORD_TYPE;
    assertSame(feedBindings, feedBindings.resolveConditionalVariableBindings(new ListView(true)));
    assertSame(VariableBindings.NONE, feedBindings.resolveConditionalVariableBindings(new ListView(false)));
    assertSame(VariableBindings.NONE, feedBindings.resolveConditionalVariableBindings("not a list view"));
    // A feed gets the record id binding and the record binding, in that order.
    assertEquals(Arrays.asList(RecordVariableBindings.RV_ID, RecordVariableBindings.RV_RECORD),
        feedBindings.resolveConditionalVariableBindings(new ListView(true)).getBindings());
  }

  @Test
  void unconditionalBindingsApplyToEveryObject() {
    assertSame(VariableBindings.RECORD_TYPE, VariableBindings.RECORD_TYPE.resolveConditionalVariableBindings(new ListView(false)));
    assertSame(VariableBindings.RECORD_TYPE, VariableBindings.RECORD_TYPE.resolveConditionalVariableBindings(null));
  }
}

/*
 * Bundles a vertex with its incoming and outgoing edge sets, and derives two vertex sets from
 * them. Dependencies are the targets of its outgoing edges, and impacts are the sources of its
 * incoming edges. Both derived sets are built lazily through memoizing suppliers and then reused
 * by the getters. Instances are compared through the static equivalence, which checks the vertex
 * and both edge sets, and are rendered either on one line or in an indented multiline form.
 */
package com.torneno.ix.graph;

import com.appian.core.base.MultilineToStringHelper;
import com.appian.core.base.ToStringFunction;
import com.appian.core.collections.Iterables2;
import com.google.common.base.Equivalence;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Set;

public class VertexWithEdges {

  private final Vertex v;
  private final ImmutableSet<Edge> incoming;
  private final ImmutableSet<Edge> outgoing;
  private final Supplier<ImmutableSet<Vertex>> dependencies;
  private final Supplier<ImmutableSet<Vertex>> impacts;

  public VertexWithEdges(Vertex v, ImmutableSet<Edge> incoming, ImmutableSet<Edge> outgoing) {
    // Nulls are rejected at construction, so the getters, toString and doHash never have to handle
    // a null field.
    this.v = Preconditions.checkNotNull(v);
    this.incoming = Preconditions.checkNotNull(incoming);
    this.outgoing = Preconditions.checkNotNull(outgoing);
    // The supplier is memoized, so the transform and copy run at most once per instance; the edge
    // sets are immutable, so the cached result cannot go stale.
    dependencies = Suppliers.memoize(new Supplier<ImmutableSet<Vertex>>() {
      @Override
      public ImmutableSet<Vertex> get() {
        // Maps each outgoing edge to its target; outgoing edges A→B and A→C give {B, C}, and
        // repeated targets collapse into one element.
        return ImmutableSet.copyOf(Iterables.transform(VertexWithEdges.this.outgoing, Edge.selectTo()));
      }
    });
    impacts = Suppliers.memoize(new Supplier<ImmutableSet<Vertex>>() {
      @Override
      public ImmutableSet<Vertex> get() {
        // Maps each incoming edge to its source; incoming edges X→A and Y→A give impacts {X, Y}.
        return ImmutableSet.copyOf(Iterables.transform(VertexWithEdges.this.incoming, Edge.selectFrom()));
      }
    });
  }

  public Vertex getV() {
    return v;
  }

  public Set<Edge> getIncoming() {
    return incoming;
  }

  public Set<Edge> getOutgoing() {
    return outgoing;
  }

  public Set<Vertex> getImpacts() {
    return impacts.get();
  }

  public Set<Vertex> getDependencies() {
    return dependencies.get();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{").append(v).append(", in=").append(incoming).append(", out=").append(outgoing).append("}");
    return sb.toString();
  }

  private static class VertexWithEdgesMultilineToStringFunction extends ToStringFunction<VertexWithEdges> {
    private final int indent;

    public VertexWithEdgesMultilineToStringFunction(int indent) {
      this.indent = indent;
    }

    @Override
    public String doToString(VertexWithEdges g) {
      // The suppliers are passed without calling get(), so rendering does not itself trigger
      // computing the derived sets.
      return MultilineToStringHelper.of(g, indent).add("v", g.v).add("in", g.incoming).add("out", g.outgoing).add("impacts", g.impacts)
          .add("dependencies", g.dependencies).toString();
    }
  }

  public static ToStringFunction<VertexWithEdges> multilineToString(int indent) {
    return new VertexWithEdgesMultilineToStringFunction(indent);
  }

  public String toStringMultiline() {
    return multilineToString(0).apply(this);
  }

  private static class VertexWithEdgesEquivalence extends Equivalence<VertexWithEdges> {
    @Override
    protected boolean doEquivalent(VertexWithEdges lhs, VertexWithEdges rhs) {
      // The checks run in order and stop at the first mismatch, so the edge sets are compared only
      // when the vertices are equal.
      boolean vsMatch = Objects.equal(lhs.v, rhs.v);
      if (!vsMatch)
        return false;
      boolean inMatch = Iterables2.equal(lhs.incoming, rhs.incoming);
      if (!inMatch)
        return false;
      boolean outMatch = Iterables2.equal(lhs.outgoing, rhs.outgoing);
      if (!outMatch)
        return false;
      return true;
    }

    @Override
    protected int doHash(VertexWithEdges t) {
      // Mixes the same three fields that doEquivalent compares, using the usual multiply-by-31
      // scheme.
      final int prime = 31;
      int result = 1;
      result = prime * result + t.v.hashCode();
      result = prime * result + Iterables2.hash(t.incoming);
      result = prime * result + Iterables2.hash(t.outgoing);
      return result;
    }
  }

  /**
   * A single stateless instance is shared by every caller of equivalence().
   */
  private static final VertexWithEdgesEquivalence EQUIVALENCE = new VertexWithEdgesEquivalence();

  public static Equivalence<VertexWithEdges> equivalence() {
    return EQUIVALENCE;
  }
}

package com.torneno.ix.graph;

import com.appian.core.base.MultilineToStringHelper;
import com.appian.core.base.ToStringFunction;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.ix.binding.RefMd;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Equivalence;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents a dependency graph of objects. Thread safe.
 * 
 */
public class Graph {

	private final Set<Vertex> vertices;
	private final Set<Edge> edges;

	/**
	 * Graphs are created by the {@link GraphBuilder}
	 * 
	 * @param vertices
	 * @param edges
	 */
	private Graph(LinkedHashSet<Vertex> vertices, LinkedHashSet<Edge> edges) {
		this.vertices = Collections.unmodifiableSet(vertices);
		this.edges = Collections.unmodifiableSet(edges);
	}

	/**
	 * Return the empty graph instances, which has no vertices and no edges.
	 * This is a singleton, so will always return the same instance.
	 * 
	 */
	public static Graph emptyGraph() {
		return EMPTY_GRAPH;
	}

	private static final Graph EMPTY_GRAPH = new Graph(Sets.<Vertex> newLinkedHashSet(), Sets.<Edge>newLinkedHashSet());

	/**
	 * Returns {@code true} if graph has no vertices and no edges
	 * 
	 * @return {@code true} if graph has no vertices and no edges, {@code false}
	 * otherwise.
	 */
	public boolean isEmpty() {
		return vertices.isEmpty() && edges.isEmpty();
	}

	public Set<Vertex> getVertices() {
		return vertices;
	}

	public Set<Edge> getEdges() {
		return edges;
	}

	/**
	 * Get the objects that depend on this object.
	 * 
	 * @param vertex
	 *            TypedValue id of the object
	 * @return a set of objects that reference this vertex.
	 */
	public Set<Vertex> getImpacts(TypedValue vertex) {
		Iterable<Edge> epEdges = Iterables.filter(edges, Edge.toEqTv(vertex));
		Set<Vertex> impacts = Sets.newLinkedHashSet(Iterables.transform(epEdges, Edge.selectFrom()));
		return impacts;
	}

	/**
	 * Get the objects that depend on this object.
	 * 
	 * @param uuid
	 *            uuid of the object
	 * @return a set of objects that reference this vertex.
	 */
	public Set<Vertex> getImpacts(String uuid) {
		Iterable<Edge> epEdges = Iterables.filter(edges, Edge.toEqUuid(uuid));
		Set<Vertex> impacts = Sets.newLinkedHashSet(Iterables.transform(epEdges, Edge.selectFrom()));
		return impacts;
	}

	/**
	 * Return a {@link VertexWithEdges} with the specified vertex and a list of
	 * incoming and outgoing edges, or null if the vertex is not in the graph.
	 * 
	 * @param id
	 */
	public VertexWithEdges getVertexWithEdges(Id id) {
		Vertex targetVertex = null;
		for (Vertex v : vertices) {
			if (v.getId().equals(id)) {
				targetVertex = v;
				break;
			}
		}
		if (targetVertex == null) {
			return null;
		}

		ImmutableSet.Builder<Edge> in = ImmutableSet.builder();
		ImmutableSet.Builder<Edge> out = ImmutableSet.builder();
		for (Edge e : edges) {
			if (e.getTo().getId().equals(id)) {
				in.add(e);
			}
			if (e.getFrom().getId().equals(id)) {
				out.add(e);
			}
		}
		return new VertexWithEdges(targetVertex, in.build(), out.build());
	}

	/**
	 * Select the vertices matching the predicate and the edges whose endpoints
	 * are both among them.
	 * 
	 * @param pred
	 */
	public Graph filter(Predicate<Vertex> pred) {
		LinkedHashSet<Vertex> filteredVertices = Sets.newLinkedHashSet(Iterables.filter(vertices, pred));
		LinkedHashSet<Edge> filteredEdges = Sets.newLinkedHashSet(Iterables.filter(edges, Edge.hasEndpointsInSet(filteredVertices)));
		return new Graph(filteredVertices, filteredEdges);
	}

	/**
	 * Create a predicate that tests whether the vertex's type id is in
	 * typeIds
	 * 
	 * @param typeIds
	 */
	public static final Predicate<Vertex> hasTypeInSet(final Set<Long> typeIds) {
		return new Predicate<Vertex>() {
			@Override
			public boolean apply(Vertex input) {
				return typeIds.contains(input.getId().getTypeId());
			}
		};
	}

	/**
	 * Predicate that tests whether the vertex is a system object
	 */
	public static final Predicate<Vertex> isSystemObject() {
		return IS_SYSTEM_OBJECT;
	}

	private static Predicate<Vertex> IS_SYSTEM_OBJECT = new Predicate<Vertex>() {

		@Override
		public boolean apply(Vertex input) {
			Id vertexId = input.getId();
			Type<?, ?, ?> type = TypeIxTypeResolver.getIxType(vertexId.getTypeId());
			return ExportDriver.isSystemObject((Type) type, vertexId.getUuid());
		}

	};

	/**
	 * Return a predicate that test whether a vertex is an endpoint of a set of
	 * edges.
	 * 
	 * @param edges
	 */
	public static final Predicate<Vertex> isEndpointInSet(final Set<Edge> edges) {
		return new Predicate<Vertex>() {
			@Override
			public boolean apply(Vertex input) {
				for (Edge edge : edges) {
					if (edge.getFrom() == input || edge.getTo() == input) {
						return true;
					}
				}
				return false;
			}
		};
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		int maxVertices = 5;
		int numVertices = vertices.size();
		Iterable<Vertex> verticesToPrint = vertices;
		if (numVertices > maxVertices) {
			verticesToPrint = Iterables.limit(verticesToPrint, 10);
		}
		sb.append("vertices (").append(numVertices).append("): ").append("[");
		sb.append(Joiner.on(",").join(verticesToPrint));
		if (numVertices > maxVertices) {
			sb.append(",...");
		}
		sb.append("]");

		int maxEdges = 5;
		int numEdges = edges.size();
		Iterable<Edge> edgesToPrint = edges;
		if (numEdges > maxEdges) {
			edgesToPrint = Iterables.limit(edgesToPrint, 10);
		}
		sb.append(", edges (").append(numEdges).append("): ").append("[");
		sb.append(Joiner.on(",").join(edgesToPrint));
		if (numEdges > maxEdges) {
			sb.append(",...");
		}
		sb.append("]");

		sb.append("}");
		return sb.toString();
	}

	private static class GraphMultilineToStringFunction extends ToStringFunction<Graph> {
		private final int indent;

		public GraphMultilineToStringFunction(int indent) {
			this.indent = indent;
		}

		@Override
		public String doToString(Graph g) {
			//@formatter:off
			return MultilineToStringHelper.of(g, indent)
					.add("vertices", g.vertices)
					.add("edges", g.edges)
					.toString();
			//@formatter:on
		}

	}

	public static ToStringFunction<Graph> multilineToString(int indent) {
		return new GraphMultilineToStringFunction(indent);
	}

	public String toStringMultiline() {
		return multilineToString(0).apply(this);
	}

	/**
	 * Create an new builder for a Dependency Graph
	 */
	public static GraphBuilder builder() {
		return new GraphBuilder();
	}

	/**
	 * Not thread-safe builder
	 */
	@NotThreadSafe
	public static class GraphBuilder {

		private final LinkedHashMap<Vertex, Vertex> vertices;
		private final LinkedHashMap<Edge, Edge> edges;

		public GraphBuilder() {
			this.vertices = Maps.newLinkedHashMap();
			this.edges = Maps.newLinkedHashMap();
		}

		/**
		 * Add vertex to the graph.
		 * 
		 * @param v
		 * @return this
		 */
		public GraphBuilder addVertex(Id v, Vertex.IdEquivalenceType equivalenceType) {
			addVertex0(v, equivalenceType);
			return this;
		}

		private Vertex addVertex0(Id v, Vertex.IdEquivalenceType equivalenceType) {
			return addVertex0(Vertex.v(v, equivalenceType));
		}

		private Vertex addVertex0(Vertex v) {
			Vertex existing = vertices.get(v);
			if (existing == null) {
				vertices.put(v, v);
				existing = v;
			}
			return existing;
		}

		/**
		 * Add edge to the graph.
		 * 
		 * @param from
		 * @param to
		 * @return this
		 */
		public GraphBuilder addEdge(Id from, Id to, RefMd md, Vertex.IdEquivalenceType equivalenceType) {
			Vertex fromV = addVertex0(from, equivalenceType);
			Vertex toV = addVertex0(to, equivalenceType);
			Edge e = Edge.e(fromV, toV, md);
			addEdge0(e);
			return this;
		}

		private Edge addEdge0(Edge e) {
			Edge existing = edges.get(e);
			if (existing == null) {
				edges.put(e, e);
				existing = e;
			}
			return existing;
		}

		/**
		 * Build the {@link Graph}
		 */
		public Graph build() {
			return new Graph(Sets.newLinkedHashSet(vertices.values()), Sets.newLinkedHashSet(edges.values()));
		}
	}

	private static class GraphEquivalence extends Equivalence<Graph> {

		@Override
		protected boolean doEquivalent(Graph lhs, Graph rhs) {
			return Objects.equals(lhs.edges, rhs.edges) && Objects.equals(lhs.vertices, rhs.vertices);
		}

		@Override
		protected int doHash(Graph t) {
			final int prime = 31;
			int result = 1;
			result = prime * result + t.edges.hashCode();
			result = prime * result + t.vertices.hashCode();
			return result;
		}

	}

	private static final GraphEquivalence EQUIVALENCE = new GraphEquivalence();

	public static Equivalence<Graph> equivalence() {
		return EQUIVALENCE;
	}

}

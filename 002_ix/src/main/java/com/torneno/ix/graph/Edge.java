package com.torneno.ix.graph;

import com.torneno.ix.binding.RefMd;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

/**
 * Represent an edge on a dependency graph.
 */
public class Edge {
	private final Vertex from;
	private final Vertex to;
	private final RefMd md;

	private Edge(Vertex from, Vertex to, RefMd md) {
		this.from = Preconditions.checkNotNull(from);
		this.to = Preconditions.checkNotNull(to);
		this.md = md;
	}

	public static Edge e(Vertex from, Vertex to, RefMd md) {
		return new Edge(from, to, md);
	}

	public Vertex getFrom() {
		return from;
	}

	public Vertex getTo() {
		return to;
	}

	public RefMd getMd() {
		return md;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(from.getId()).append("=>").append(to.getId());
		if (md != null) {
			sb.append(": ").append(md);
		}
		sb.append("]");
		return sb.toString();
	}

	/*
	 * Edges are equal if their endpoints are equal and their metadata carries
	 * the same breadcrumbs.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + from.hashCode();
		result = prime * result + to.hashCode();
		result = prime * result + ((md == null) ? 0 : md.getBreadcrumbs().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Edge))
			return false;
		Edge other = (Edge) obj;
		if (!from.equals(other.from))
			return false;
		if (!to.equals(other.to))
			return false;
		if (md == null) {
			if (other.md != null)
				return false;
		} else if (other.md == null) {
			return false;
		} else if (!md.getBreadcrumbs().equals(other.md.getBreadcrumbs())) {
			return false;
		}
		return true;
	}

	private static class ToEqPredicate implements Predicate<Edge> {
		private final Vertex targetTo;

		public ToEqPredicate(Vertex to) {
			this.targetTo = to;
		}

		@Override
		public boolean apply(Edge input) {
			return targetTo.equals(input.getTo());
		}

	}

	/**
	 * Return a {@code Predicate<Edge>} which tests whether an edge's {@code to}
	 * member is {@code equal} to the passed in {@code Vertex}
	 * 
	 * @param to
	 *            the to {@code Vertex}
	 * @return a {@code Predicate<Edge>} which tests whether an edge's
	 * {@code to} member is {@code equal} to the passed in {@code Vertex}
	 */
	public static Predicate<Edge> toEq(final Vertex to) {
		return new ToEqPredicate(to);
	}

	private static class ToEqTvPredicate implements Predicate<Edge> {
		private final TypedValue targetTo;

		public ToEqTvPredicate(TypedValue to) {
			this.targetTo = to;
		}

		@Override
		public boolean apply(Edge input) {
			return targetTo.equals(input.getTo().getIdTv());
		}

	}

	/**
	 * Return a {@code Predicate<Edge>} which tests whether an edge's {@code to}
	 * member has an idTv {@code equal} to the passed in {@code TypedValue}
	 * 
	 * @param to
	 *            the to {@code TypedValue}
	 * @return a {@code Predicate<Edge>} which tests whether an edge's
	 * {@code to} member is {@code equal} to the passed in {@code TypedValue}
	 */
	public static Predicate<Edge> toEqTv(final TypedValue to) {
		return new ToEqTvPredicate(to);
	}

	private static class ToEqUuidPredicate implements Predicate<Edge> {
		private final String targetToUuid;

		public ToEqUuidPredicate(String toUuid) {
			this.targetToUuid = Objects.requireNonNull(toUuid);
		}

		@Override
		public boolean apply(Edge input) {
			Object uuidObj = input.getTo().getId().getUuid();
			if (uuidObj == null) {
				return false;
			}
			String uuid = uuidObj.toString();
			return targetToUuid.equals(uuid);
		}

	}

	/**
	 * Return a {@code Predicate<Edge>} which tests whether an edge's {@code to}
	 * member has an uuid {@code equal} to the passed in {@code String}.
	 * 
	 * @param toUuid
	 *            the uuid String
	 * @return a {@code Predicate<Edge>} which tests whether an edge's
	 * {@code to} member has an uuid {@code equal} to the passed in
	 * {@code String}.
	 */
	public static Predicate<Edge> toEqUuid(final String toUuid) {
		return new ToEqUuidPredicate(toUuid);
	}

	private static class FromEqPredicate implements Predicate<Edge> {
		private final Vertex targetFrom;

		public FromEqPredicate(Vertex from) {
			this.targetFrom = from;
		}

		@Override
		public boolean apply(Edge input) {
			return targetFrom.equals(input.getFrom());
		}

	}

	/**
	 * Return a {@code Predicate<Edge>} which tests whether an edge's
	 * {@code from} member is {@code equal} to the passed in {@code Vertex}
	 * 
	 * @param from
	 *            the from {@code Vertex}
	 * @return a {@code Predicate<Edge>} which tests whether an edge's
	 * {@code from} member is {@code equal} to the passed in {@code Vertex}
	 */
	public static Predicate<Edge> fromEq(final Vertex from) {
		return new FromEqPredicate(from);
	}

	/**
	 * Return predicate that tests whether both endpoints exist in the given set
	 * of vertices.
	 * 
	 * @param vertices
	 *            vertices
	 */
	public static final Predicate<Edge> hasEndpointsInSet(final Set<Vertex> vertices) {
		return new Predicate<Edge>() {
			@Override
			public boolean apply(Edge input) {
				return vertices.contains(input.getFrom()) && vertices.contains(input.getTo());
			}
		};
	}

	/**
	 * Return predicate that tests whether it has an endpoint in the given set
	 * of uuids.
	 * 
	 * @param uuids
	 *            uuids to match
	 * @return a {@code Predicate<Edge>} which tests whether it has an endpoint
	 * with a uuid matching a member of the {@code uuids} {@code Set}.
	 */
	public static final Predicate<Edge> hasEndpointUuid(final Set<String> uuids) {
		return new Predicate<Edge>() {
			@Override
			public boolean apply(Edge input) {
				Id fromId = input.getFrom().getId();
				Id toId = input.getTo().getId();
				return (uuids.contains(fromId.getUuid()) || uuids.contains(toId.getUuid()));
			}
		};
	}

	/**
	 * Return predicate that tests whether it has an endpoint in the given set
	 * of id {@code TypedValue}s.
	 * 
	 * @param ids
	 *            {@code TypedValue}s to match
	 * @return a {@code Predicate<Edge>} which tests whether it has an endpoint
	 * with {@code TypedValue}s matching a member of the {@code ids} {@code Set}.
	 */
	public static final Predicate<Edge> hasEndpointId(final TypedValue... ids) {
		Set<TypedValue> idSet = ImmutableSet.copyOf(ids);
		return hasEndpointId(idSet);
	}

	/**
	 * Return predicate that tests whether it has an endpoint in the given set
	 * of id {@code TypedValue}s.
	 * 
	 * @param ids
	 *            {@code TypedValue}s to match
	 * @return a {@code Predicate<Edge>} which tests whether it has an endpoint
	 * with {@code TypedValue}s matching a member of the {@code ids} {@code Set}.
	 */
	public static final Predicate<Edge> hasEndpointId(final Set<TypedValue> ids) {
		return new Predicate<Edge>() {
			@Override
			public boolean apply(Edge input) {
				TypedValue fromId = input.getFrom().getIdTv();
				TypedValue toId = input.getTo().getIdTv();
				return (ids.contains(fromId) || ids.contains(toId));
			}
		};
	}

	private static final Function<Edge, Vertex> selectFrom = new Function<Edge, Vertex>() {
		@Override
		public Vertex apply(Edge input) {
			return input.getFrom();
		}
	};

	public static Function<Edge, Vertex> selectFrom() {
		return selectFrom;
	}

	private static final Function<Edge, Vertex> selectTo = new Function<Edge, Vertex>() {
		@Override
		public Vertex apply(Edge input) {
			return input.getTo();
		}
	};

	public static Function<Edge, Vertex> selectTo() {
		return selectTo;
	}
}

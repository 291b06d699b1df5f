/*
 * Represents one directed arc from a source object (type, id and uuid) to a target object (type
 * plus either id or uuid), together with its RefMd, and compares instances by all seven fields. A
 * Builder fixes the source side and metadata, either given directly or taken from a
 * ReferenceContext, and each buildWith call sets one target identifier and produces the reference.
 * The static list helpers make a fresh builder per target, so each reference they return carries
 * exactly one of toId or toUuid, with the source and metadata shared by all of them.
 */
package com.torneno.ix.binding;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.google.common.base.Equivalence;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Captures an arc from one object to another, using either id or uuid.
 * <p>
 * This class does not capture the arc's context, which is expressed by the enclosing 
 * {@link Binding}.
 * <p>
 * Immutable.
 */
public final class ObjectReference {
	public final Type<?, ?, ?> fromType;
	public final Object fromId;
	public final Object fromUuid;
	public final Type<?, ?, ?> toType;
	public final Object toId;
	public final Object toUuid;
	/**
	 * Metadata of the arc; it takes part in equals and hashCode through RefMd.fullEquality(), so
	 * two arcs between the same objects whose metadata is not equivalent under that equivalence
	 * are unequal.
	 */
	public final RefMd md;
	
	private ObjectReference(Builder builder) {
		this.fromType = builder.fromType;
		this.fromId = builder.fromId;
		this.fromUuid = builder.fromUuid;
		this.toType = builder.toType;
		this.toId = builder.toId;
		this.toUuid = builder.toUuid;
		this.md = builder.md;
	}

	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Renders as {fromType:fromId:fromUuid => toType:toId/toUuid; md}; the target identifier
		// that was not set prints as null.
		builder.append("{")
			.append(fromType)
			.append(":")
			.append(fromId)
			.append(":")
			.append(fromUuid)
			.append(" => ")
			.append(toType)
			.append(":")
			.append(toId)
			.append("/")
			.append(toUuid)
			.append("; ")
			.append(md)
			.append("}");
		return builder.toString();
	}
	
	@Override
	public int hashCode() {
		// Delegates to the same Equivalence that equals uses, which keeps hashCode consistent with
		// equals.
		return fullEquality().hash(this);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		// Exact class match; because the class is final, this differs from an instanceof check
		// only in how null is treated.
		if (getClass() != obj.getClass()) {
			return false;
		}
		return fullEquality().equivalent(this, (ObjectReference)obj);
	}
	
	private static final Equivalence<ObjectReference> fullEquality = new Equivalence<ObjectReference>() {
		@Override
		protected boolean doEquivalent(final ObjectReference a, final ObjectReference b) {
			final boolean fromObjectsEqual = Objects.equals(a.fromType, b.fromType) && Objects.equals(a.fromId, b.fromId)
				&& Objects.equals(a.fromUuid, b.fromUuid);
			final boolean toObjectsEqual = Objects.equals(a.toType, b.toType) && Objects.equals(a.toId, b.toId)
				&& Objects.equals(a.toUuid, b.toUuid);
			return fromObjectsEqual && toObjectsEqual && RefMd.fullEquality().equivalent(a.md, b.md);
		}

		@Override
		protected int doHash(final ObjectReference a) {
			// Folds the metadata in through its own equivalence hash rather than md.hashCode(),
			// matching how doEquivalent compares it.
			return Objects.hash(a.fromType, a.fromId, a.fromUuid, a.toType, a.toId, a.toUuid, RefMd.fullEquality().hash(a.md));
		}
	};
	
	/**
	 * Provides equivalence over the full object, including {@link #md}.
	 * 
	 * @return the equivalence
	 */
	public static Equivalence<ObjectReference> fullEquality() {
		return fullEquality;
	}
	
	public static Builder builder(Type<?, ?, ?> fromType, Object fromId, Object fromUuid, Type<?, ?, ?> toType,
			RefMd md) {
		return new Builder(fromType, fromId, fromUuid, toType, md);
	}
	
	public static Builder builder(ReferenceContext md, Type<?, ?, ?> toType) {
		return new Builder(md, toType);
	}
	
	public static final class Builder {
		private final Type<?, ?, ?> fromType;
		private final Object fromId;
		private final Object fromUuid;
		private final Type<?, ?, ?> toType;
		private final RefMd md;
		private Object toId;
		private Object toUuid;
		
		private Builder(Type<?,?,?> fromType, Object fromId, Object fromUuid, Type<?,?,?> toType, RefMd md) {
			this.fromType = Objects.requireNonNull(fromType);
			this.fromId = Objects.requireNonNull(fromId);
			this.fromUuid = Objects.requireNonNull(fromUuid);
			this.toType = Objects.requireNonNull(toType);
			this.md = Objects.requireNonNull(md);
		}
		
		private Builder(ReferenceContext md, Type<?,?,?> toType) {
			// Takes the source type, id, uuid and metadata from the context; the source TypedId
			// must hold both an id and a uuid, because the delegated constructor rejects either
			// being null.
			this(md.getFrom().getType(), md.getFrom().getId().get(), md.getFrom().getUuid().get(), toType, md.getMd());
		}
		
		/**
		 * Sets only toId; toUuid keeps whatever this builder already holds, which is null for a
		 * freshly made builder such as those created in the list helpers below.
		 */
		public ObjectReference buildWithToId(final Object toId) {
			this.toId = Objects.requireNonNull(toId);
			return new ObjectReference(this);
		}
		
		public ObjectReference buildWithToUuid(final Object toUuid) {
			this.toUuid = Objects.requireNonNull(toUuid);
			return new ObjectReference(this);
		}
	}
	

	public static <H extends Haul<I, U>, I, U> List<ObjectReference> getListOfRefsForIds(final ReferenceContext md,
			final Type<H, I, U> toType, final Collection<I> ids) {
		// Sized to the input; an empty collection yields an empty list, and a null id makes
		// buildWithToId throw NullPointerException partway through the loop.
		final List<ObjectReference> refsList = Lists.newArrayListWithExpectedSize(ids.size());
		for (final I id: ids) {
			refsList.add(ObjectReference.builder(md, toType).buildWithToId(id));
		}
		return refsList;
	}

	public static <H extends Haul<I, U>, I, U> List<ObjectReference> getListOfRefsForUuids(final ReferenceContext md,
			final Type<H, I, U> toType, final Collection<U> uuids) {
		final List<ObjectReference> refsList = Lists.newArrayListWithExpectedSize(uuids.size());
		for (final U uuid : uuids) {
			refsList.add(ObjectReference.builder(md, toType).buildWithToUuid(uuid));
		}
		return refsList;
	}

	public static List<ObjectReference> getListOfRefs(final ReferenceContext md, final LocalIdMap objects) {
		final List<ObjectReference> refsList = Lists.newArrayList();
		// Walks the types of Type.ALL_TYPES in that order, so the result is grouped by type; for
		// example, a map holding ids 3 and 4 under one type yields two references that differ only
		// in toId.
		for (final Type<?, ?, ?> type: Type.ALL_TYPES) {
			for (final Object refId : objects.get(type)) {
				refsList.add(ObjectReference.builder(md, type).buildWithToId(refId));
			}
		}
		return refsList;
	}

	public static List<ObjectReference> getListOfRefs(final ReferenceContext md, final GlobalIdMap objects) {
		final List<ObjectReference> refsList = Lists.newArrayList();
		for (final Type<?, ?, ?> type: Type.ALL_TYPES) {
			for (final Object refUuid : objects.get(type)) {
				refsList.add(ObjectReference.builder(md, type).buildWithToUuid(refUuid));
			}
		}
		return refsList;
	}
}

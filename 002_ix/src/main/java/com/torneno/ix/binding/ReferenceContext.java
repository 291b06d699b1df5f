/*
 * Holds the source object of a set of arcs plus a RefMd built from binding options and a
 * breadcrumb trail, and is created only through its Builder. A builder starts either from a
 * TypedId, with non-nullable options and an empty trail, or from an existing context, copying its
 * source, options and trail so a caller can derive a child context and extend the trail.
 * ObjectReference.builder reads the source and the RefMd from here.
 */
package com.torneno.ix.binding;

import com.torneno.ix.Haul;
import com.torneno.ix.TypedId;

import java.util.Objects;

/**
 * Contains metadata for all arcs from one object to another.
 * <p>
 * This metadata is not captured in {@link ObjectReference}, which is only concerned with the arc itself.
 * <p>
 * Immutable.
 */
public final class ReferenceContext {
	private final TypedId<?, ?, ?> from;
	private final RefMd md;
	
	private ReferenceContext(final Builder b) {
		this.from = Objects.requireNonNull(b.from);
		// The options and breadcrumbs are packed into a new RefMd at build time, so getOpts and
		// getBreadcrumbs read them back through md.
		this.md = new RefMd(b.opts, b.breadcrumbs);
	}
	
	public static Builder refCtxBuilder(final TypedId<?, ?, ?> from) {
		return new Builder(from);
	}
	
	public static Builder refCtxBuilder(final ReferenceContext baseCtx) {
		return new Builder(baseCtx);
	}
	
	public final static class Builder {
		private TypedId<?, ?, ?> from;
		private BindingOptions opts;
		private Breadcrumbs breadcrumbs;
		
		private Builder(final TypedId<?, ?, ?> from) {
			this.from = Objects.requireNonNull(from);
			this.opts = BindingOptions.nonNullable();
			this.breadcrumbs = new Breadcrumbs();
		}

		private Builder(final ReferenceContext ctx) {
			this.from = ctx.from;
			this.opts = ctx.getOpts();
			this.breadcrumbs = ctx.getBreadcrumbs();
		}
		
		public Builder opts(final BindingOptions opts) {
			this.opts = Objects.requireNonNull(opts);
			return this;
		}
		
		public Builder nonNullable() {
			this.opts = BindingOptions.nonNullable();
			return this;
		}
		
		public Builder nullable() {
			this.opts = BindingOptions.nullable();
			return this;
		}
		
		public Builder nullableAndOptional() {
			this.opts = BindingOptions.nullableAndOptional();
			return this;
		}
		
		public Builder breadcrumbs(final Breadcrumbs breadcrumbs) {
			this.breadcrumbs = Objects.requireNonNull(breadcrumbs);
			return this;
		}
		
		/**
		 * Replaces the whole trail with a single breadcrumb, unlike addBreadcrumb, which keeps the
		 * existing trail and appends to it.
		 */
		public Builder breadcrumbs(final BreadcrumbText breadcrumb, final String... params) {
			this.breadcrumbs = new Breadcrumbs(new Breadcrumb(Objects.requireNonNull(breadcrumb), params));
			return this;
		}
		
		public Builder addBreadcrumb(final Breadcrumb breadcrumbToAdd) {
			// Builds a new Breadcrumbs from the current trail plus the added entry and makes it
			// this builder's trail.
			this.breadcrumbs = new Breadcrumbs(this.breadcrumbs, Objects.requireNonNull(breadcrumbToAdd));
			return this;
		}
		
		public Builder addBreadcrumb(final BreadcrumbText breadcrumbToAdd, final String... params) {
			this.breadcrumbs = new Breadcrumbs(
					this.breadcrumbs, 
					new Breadcrumb(Objects.requireNonNull(breadcrumbToAdd), params)
			);
			return this;
		}
		
		public Builder addBreadcrumb(final String breadcrumbToAdd) {
			this.breadcrumbs = new Breadcrumbs(this.breadcrumbs, Objects.requireNonNull(breadcrumbToAdd));
			return this;
		}
		
		public ReferenceContext build() {
			return new ReferenceContext(this);
		}
	}

	public <H extends Haul<I, U>, I, U> TypedId<H, I, U> getFrom() {
		// Unchecked cast: the type arguments are chosen by the caller and not verified, so a
		// mismatch surfaces only where the id or uuid is later used.
		return (TypedId<H, I, U>)from;
	}
	
	public RefMd getMd() {
		return this.md;
	}
	
	public BindingOptions getOpts() {
		return this.md.getOpts();
	}

	public Breadcrumbs getBreadcrumbs() {
		return this.md.getBreadcrumbs();
	}
	
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("{")
				.append("from=").append(from).append(", ")
				.append("md=").append(md)
				.append("}");
		return sb.toString();
	}
}

package com.torneno.ix.binding;

import com.google.common.base.Equivalence;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * Describes metadata for an arc from one object to another.
 * <p>
 * This describes the additional context that is not captured by {@link ObjectReference} which is only interested in
 * the meat of the reference.
 * <p>
 * Immutable.
 */
@Immutable
public class RefMd {
	private final BindingOptions opts;
	private final Breadcrumbs breadcrumbs;
	
	public RefMd(final BindingOptions opts, final Breadcrumbs breadcrumbs) {
		this.opts = Objects.requireNonNull(opts, "opts");
		this.breadcrumbs = Objects.requireNonNull(breadcrumbs, "breadcrumbs");
	}
	
	public BindingOptions getOpts() {
		return opts;
	}
	
	public Breadcrumbs getBreadcrumbs() {
		return breadcrumbs;
	}
	
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("{").append(breadcrumbs).append(": ").append(opts).append("}");
		return sb.toString();
	}
	
	private static final Equivalence<RefMd> fullEquality = new Equivalence<RefMd>() {
		@Override
		protected boolean doEquivalent(final RefMd a, final RefMd b) {
			return Objects.equals(a.opts, b.opts) && Objects.equals(a.breadcrumbs, b.breadcrumbs);
		}
		
		@Override
		protected int doHash(final RefMd a) {
			return Objects.hash(a.opts, a.breadcrumbs);
		}
	};
	
	public static Equivalence<RefMd> fullEquality() {
		return fullEquality;
	}
}

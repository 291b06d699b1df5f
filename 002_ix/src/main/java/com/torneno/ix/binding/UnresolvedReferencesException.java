/*
 * Extends the single-reference exception to a batch. It records every source id that was looked
 * at, the ids that did resolve mapped to their results, and the ids that did not. The first
 * unresolved id is passed up as the superclass source id, so the inherited error code, arguments
 * and getSourceId still name one concrete id. Instances come only from the two build methods. The
 * single-id form uses the id as both the full and the unresolved set, with an empty resolved map.
 */
package com.torneno.ix.binding;

import com.appian.dl.core.base.ToStringFunction;
import com.torneno.ix.Type;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class UnresolvedReferencesException extends UnresolvedReferenceException {
	private final Collection<Object> allSourceIds;
	/**
	 * Redeclares ctx so it can be required non-null here, letting getErrorCodeArguments below skip
	 * the superclass's null fallback.
	 */
	private final ReferenceContext ctx;
	private final Map<Object, Object> resolved;
	private final Collection<Object> unresolved;

	private UnresolvedReferencesException(Type<?, ?, ?> type, Collection<Object> allSourceIds, ReferenceContext ctx, Map<Object, Object> resolved,
			Collection<Object> unresolved) {
		// unresolved must be non-null and non-empty: an empty collection throws
		// NoSuchElementException from next() before the null checks below run. Its iteration order
		// decides which id is reported.
		super(type, unresolved.iterator().next(), ctx);
		this.allSourceIds = Objects.requireNonNull(allSourceIds);
		this.ctx = Objects.requireNonNull(ctx);
		this.resolved = Objects.requireNonNull(resolved);
		this.unresolved =  Objects.requireNonNull(unresolved);
	}

	public static <X, Y> UnresolvedReferencesException build(Type<?, ?, ?> type, Collection<X> allSourceIds, ReferenceContext ctx, Map<X, Y> resolved, Collection<X> unresolved) {
		// The casts only widen the generic view; the caller's collections and map are stored as
		// given, so later changes to them show through the getters.
		return new UnresolvedReferencesException(type, (Collection<Object>) allSourceIds, ctx, (Map<Object, Object>) resolved,  (Collection<Object>) unresolved);
	}

	public static <X, Y> UnresolvedReferencesException build(Type<?, ?, ?> type, X sourceId, ReferenceContext ctx) {
		return new UnresolvedReferencesException(type, (Collection<Object>) Collections.singleton(sourceId), ctx, Collections.emptyMap(),  (Collection<Object>) Collections.singleton(sourceId));
	}

	public Collection<Object> getAllSourceIds() {
		return allSourceIds;
	}

	@Override
	public ReferenceContext getCtx() {
		return ctx;
	}

	public Map<Object, Object> getResolved() {
		return resolved;
	}

	public Collection<Object> getUnresolved() {
		return unresolved;
	}
	
	@Override
	public Object getSourceId() {
		return super.getSourceId();
	}	

	@Override
	public ErrorCode getErrorCode() {
		return ErrorCode.BINDING_UNRESOLVED_REF;
	}

	@Override
	@VisibleForTesting
	public Object[] getErrorCodeArguments(Locale targetLocale) {
		// ctx is non-null here because the constructor checked it.
		String breadcrumbsText = ctx.getBreadcrumbs().getText(targetLocale);
		return new Object[] { getType(), String.valueOf(getSourceId()), breadcrumbsText };
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName()).append(": type=").append(getType());
		sb.append(", unresolvedSrcIds=");
		// Only the unresolved ids go into the text, with 3 passed as the limit; resolved ids and
		// the full set are left out.
		ToStringFunction.append(sb, unresolved, 3);
		sb.append(", ctx=").append(ctx);
		sb.append(": ").append(getMessage());

		return sb.toString();
	}
}

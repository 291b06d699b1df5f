/*
 * Reports a source id of a given Type that could not be resolved, together with a
 * ReferenceContext. Its error code and argument array feed a message localized for a target
 * locale.
 */
package com.torneno.ix.binding;

import com.torneno.ix.Type;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;

public class UnresolvedReferenceException extends UnresolvedException {
	private final ReferenceContext ctx;

	public UnresolvedReferenceException(Type<?, ?, ?> type, Object sourceId, ReferenceContext ctx) {
		super(type, sourceId);
		this.ctx = ctx;
	}

	public ReferenceContext getCtx() {
		return ctx;
	}

	@Override
	public ErrorCode getErrorCode() {
		return ErrorCode.BINDING_UNRESOLVED_REF;
	}

	@VisibleForTesting
	public Object[] getErrorCodeArguments(Locale targetLocale) {
		// Defensive check.
		String breadcrumbsText = (ctx == null) ? "?"
				: ctx.getBreadcrumbs().getText(targetLocale);
		return new Object[] { getType(), String.valueOf(getSourceId()), breadcrumbsText };
	}


	@Override
	public String toString() {
		return getClass().getName() + ": type=" + getType() + ", srcId=" + getSourceId() + ", ctx=" + ctx + ": " + getMessage();
	}

}

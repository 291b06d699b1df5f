package com.torneno.ix.refs;

import com.torneno.ix.Type;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Signals a reference of a given Type whose source id could not be resolved. It records what
 * referenced it and reports that as the third error argument.
 */
public class UnresolvedReferenceException extends UnresolvedException {
	private final String referencedBy;

	public UnresolvedReferenceException(Type<?, ?, ?> type, Object sourceId, String referencedBy) {
		super(type, sourceId);
		this.referencedBy = referencedBy;
	}

	public String getReferencedBy() {
		return referencedBy;
	}

	@Override
	public ErrorCode getErrorCode() {
		return ErrorCode.BINDING_UNRESOLVED_REF;
	}

	@Override
	protected Object[] getErrorCodeArguments() {
		// Built fresh on each call; a null source id becomes the text "null".
		return new Object[] { getType(), String.valueOf(getSourceId()), referencedBy };
	}

	@Override
	public String toString() {
		return getClass().getName() + ": type=" + getType() + ", sourceId=" + getSourceId() + ", referencedBy=" + referencedBy + ": " + getMessage();
	}
}

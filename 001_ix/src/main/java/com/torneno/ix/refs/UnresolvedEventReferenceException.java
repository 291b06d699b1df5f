/*
 * Signals an event uuid that could not be resolved. The constructor chosen sets the error code:
 * uuid only gives a generic code with "event" and the uuid. A process-model id or a uuid alone
 * gives the no-model-for-event code. Both together give the no-event-in-model code.
 */
package com.torneno.ix.refs;

import com.torneno.ix.binding.UnresolvedException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class UnresolvedEventReferenceException extends UnresolvedException {
  private final Object eventUuid;
  private final Long pmId;
  private final String pmUuid;
  private final ErrorCode errorCode;
  private final Object[] errorCodeArguments;

  /**
   * Neither process-model field is known, so both stay null.
   */
  public UnresolvedEventReferenceException(String eventUuid, Throwable cause) {
    super(null, eventUuid, cause);

    this.eventUuid = eventUuid;
    this.pmId = null;
    this.pmUuid = null;

    errorCode = ErrorCode.BINDING_UNRESOLVED;
    errorCodeArguments = new Object[] { "event", eventUuid };
  }

  /**
   * A bare null second argument is ambiguous between this constructor and the String one below;
   * callers must cast it.
   */
  public UnresolvedEventReferenceException(String eventUuid, Long processModelId, Throwable cause) {
    super(null, eventUuid, cause);

    this.eventUuid = eventUuid;
    this.pmId = processModelId;
    this.pmUuid = null;

    errorCode = ErrorCode.BINDING_UNRESOLVED_REF_NO_PM_FOR_EVENT;
    // A null id becomes the text "null".
    errorCodeArguments = new Object[] { eventUuid, String.valueOf(pmId) };
  }

  public UnresolvedEventReferenceException(String eventUuid, String processModelUuid, Throwable cause) {
    super(null, eventUuid, cause);

    this.eventUuid = eventUuid;
    this.pmId = null;
    this.pmUuid = processModelUuid;

    errorCode = ErrorCode.BINDING_UNRESOLVED_REF_NO_PM_FOR_EVENT;
    errorCodeArguments = new Object[] { eventUuid, pmUuid };
  }

	/**
	 * With both model identifiers known, the arguments are uuid, model uuid and model id as text.
	 */
	public UnresolvedEventReferenceException(String eventUuid, String processModelUuid, Long processModelId, Throwable cause) {
    super(null, eventUuid, cause);

    this.eventUuid = eventUuid;
    this.pmId = processModelId;
    this.pmUuid = processModelUuid;

    errorCode = ErrorCode.BINDING_UNRESOLVED_REF_NO_EVENT_IN_PM;
    errorCodeArguments = new Object[] { eventUuid, pmUuid, String.valueOf(pmId) };
  }

  @Override
  public ErrorCode getErrorCode() {
    return errorCode;
  }

	@Override
	protected Object[] getErrorCodeArguments() {
		return errorCodeArguments;
	}

  @Override
  public String toString() {
    return getClass().getName() + ": eventUuid=" + eventUuid + ", pmId=" + pmId + ", pmUuid=" + pmUuid + ": " + getMessage();
  }
}

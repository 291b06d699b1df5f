/* Stand-in for the server platform (not part of ix): why one item of a bulk write failed. */
package com.appian.dl.repo;

public class ErrorMetadata {
  private final String errorCode;
  private final String errorMessage;
  private final boolean retryable;

  public ErrorMetadata(String errorCode, String errorMessage, boolean retryable) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.retryable = retryable;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public boolean isRetryable() {
    return retryable;
  }

  @Override
  public String toString() {
    return "{code=" + errorCode + ", retryable=" + retryable + ", message=" + errorMessage + "}";
  }
}

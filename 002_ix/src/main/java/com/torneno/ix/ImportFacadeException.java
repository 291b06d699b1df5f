/*
 * Carries a failed import's error together with which input failed (package, secondary package or
 * parameter file) and the package and parameters documents involved. There are two ways to build
 * one. Four constructors pass an error code, an optional cause and message arguments straight to
 * the superclass. The other two wrap an existing AppianException, whose localized message then
 * replaces the superclass's. Constructors without a parameters document leave it null, so callers
 * of getParametersDoc must handle null.
 */
package com.torneno.ix;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.knowledge.Document;

import java.util.Locale;

public class ImportFacadeException extends AppianException {
  private final Document packageDoc;
  private final Document parametersDoc;
  private final ImportFailure failure;
  /**
   * Set only by the two wrapping constructors and otherwise null; whether it is set decides which
   * message getLocalizedMessage returns.
   */
  private AppianException appianException;

  public enum ImportFailure {
    INVALID_PACKAGE("package"),
    INVALID_SECONDARY_PACKAGE("secondaryPackage"),
    INVALID_PARAMETER_FILE("parameter");

    /**
     * Short key for each failure kind, e.g. INVALID_SECONDARY_PACKAGE yields "secondaryPackage";
     * read through getKey.
     */
    private String key;
    ImportFailure(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }
  }

  public ImportFacadeException(
      ImportFailure failure,
      ErrorCode errorCode,
      Document packageDoc,
      Document parametersDoc,
      Object... args) {
    super(errorCode, args);
    this.packageDoc = packageDoc;
    this.parametersDoc = parametersDoc;
    this.failure = failure;
  }

  public ImportFacadeException(
      ImportFailure failure,
      ErrorCode errorCode,
      Document packageDoc,
      Object... args) {
    super(errorCode, args);
    this.packageDoc = packageDoc;
    this.parametersDoc = null;
    this.failure = failure;
  }

  public ImportFacadeException(
      ImportFailure failure,
      ErrorCode errorCode,
      Document packageDoc,
      Document parametersDoc,
      Exception cause,
      Object... args) {
    super(errorCode, cause, args);
    this.packageDoc = packageDoc;
    this.parametersDoc = parametersDoc;
    this.failure = failure;
  }

  public ImportFacadeException(
      ImportFailure failure,
      ErrorCode errorCode,
      Document packageDoc,
      Exception cause,
      Object... args) {
    super(errorCode, cause, args);
    this.packageDoc = packageDoc;
    this.parametersDoc = null;
    this.failure = failure;
  }

  /**
   * No superclass constructor is called explicitly, so the superclass no-argument constructor runs
   * and receives no error code or arguments.
   */
  public ImportFacadeException(
      ImportFailure failure,
      AppianException e,
      Document packageDoc,
      Document parametersDoc) {
    this.appianException = e;
    this.packageDoc = packageDoc;
    this.parametersDoc = parametersDoc;
    this.failure = failure;
  }

  public ImportFacadeException(
      ImportFailure failure,
      AppianException e,
      Document packageDoc) {
    this.appianException = e;
    this.packageDoc = packageDoc;
    this.parametersDoc = null;
    this.failure = failure;
  }

  @Override
  public String getLocalizedMessage(Locale locale) {
    // Delegates to the wrapped exception when present; otherwise the superclass formats the
    // message from its error code and arguments.
    return (appianException == null) ? super.getLocalizedMessage(locale) : appianException.getLocalizedMessage(locale);
  }

  public Document getPackageDoc() {
    return packageDoc;
  }

  public Document getParametersDoc() {
    return parametersDoc;
  }

  public ImportFailure getFailure() {
    return failure;
  }
}

/*
 * Collects the fields of one activity record through chained setters and copies them into a new
 * IxActivityInfo bound to the given data type provider when build is called. Each setter rejects
 * null, and the two string setters also reject empty strings, so a bad value fails at the call
 * that passes it, not at build time. The static build(importDetails, ...) fills every field from a
 * finished import and the caller's service context, stamping the current time and the IMPORT
 * action. Instances come only from the static builder method, because the constructor is private.
 */
package com.torneno.ix.activity;

import com.torneno.applications.ImportDetails;
import com.torneno.services.ServiceContext;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.IxActivityInfo;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.sql.Timestamp;

/**
 * Utility class responsible for flexibly creating an {@link IxActivityInfo} object.
 */
public final class IxActivityInfoBuilder {

  /**
   * Handed to each IxActivityInfo that build creates; it is the only field fixed at construction,
   * and the rest stay null until their setters run.
   */
  private final ExtendedDataTypeProvider dataTypeProvider;
  private Timestamp timestamp;
  private String username;
  private IxActivityAction action;
  private String packageName;
  private Long numExpected;
  private Long numSuccess;
  private Long logId;

  private IxActivityInfoBuilder(final ExtendedDataTypeProvider dataTypeProvider) {
    this.dataTypeProvider = dataTypeProvider;
  }

  public IxActivityInfoBuilder timestamp(final Timestamp timestamp) {
    this.timestamp = Preconditions.checkNotNull(timestamp, "timestamp");
    return this;
  }

  public IxActivityInfoBuilder username(final String username) {
    // A null or empty username throws IllegalArgumentException here, while the Long and object
    // setters throw NullPointerException on null.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(username), "username");
    this.username = username;
    return this;
  }

  public IxActivityInfoBuilder action(final IxActivityAction action) {
    this.action = Preconditions.checkNotNull(action, "action");
    return this;
  }

  public IxActivityInfoBuilder numExpected(final Long numExpected) {
    this.numExpected = Preconditions.checkNotNull(numExpected, "numExpected");
    return this;
  }

  public IxActivityInfoBuilder numSuccess(final Long numSuccess) {
    this.numSuccess = Preconditions.checkNotNull(numSuccess, "numSuccess");
    return this;
  }

  public IxActivityInfoBuilder packageName(final String packageName) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(packageName), "packageName");
    this.packageName = packageName;
    return this;
  }

  public IxActivityInfoBuilder logId(final Long logId) {
    this.logId = Preconditions.checkNotNull(logId, "logId");
    return this;
  }

  /**
   * The action must be set before this call, because its key is read; any other field left unset
   * is copied across as null.
   */
  public IxActivityInfo build() {
    final IxActivityInfo info = new IxActivityInfo(dataTypeProvider);
    info.setUsername(this.username);
    info.setAction(this.action.getKey());
    info.setLogId(this.logId);
    info.setNumExpected(this.numExpected);
    info.setNumSuccess(this.numSuccess);
    info.setPackageName(this.packageName);
    info.setTimestamp(this.timestamp);
    return info;
  }

  /**
   * The (long) casts widen the import counts. A null or empty user name or application name, or a
   * null log document id, makes the matching setter throw before build runs.
   */
  public static IxActivityInfo build(final ImportDetails importDetails, final ExtendedDataTypeProvider extendedDataTypeProvider, final ServiceContext serviceContext) {
    return builder(extendedDataTypeProvider)
            .timestamp(new Timestamp(System.currentTimeMillis()))
            .username(serviceContext.getName())
            .action(IxActivityAction.IMPORT)
            .numExpected((long) importDetails.getNumExpected())
            .numSuccess((long) importDetails.getNumImported())
            .packageName(importDetails.getApplicationName())
            .logId(importDetails.getLogDocumentId())
            .build();

  }

  /**
   * The only way to obtain a builder; every call returns a fresh, empty one.
   */
  public static IxActivityInfoBuilder builder(final ExtendedDataTypeProvider extendedDataProvider) {
    return new IxActivityInfoBuilder(extendedDataProvider);
  }

}

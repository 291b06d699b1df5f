/*
 * Collects diagnostics for one run in three lists: package objects keyed by source and destination
 * id, target objects keyed by uuid and id, and diagnostics tied to no object. Each add method
 * stores a diagnostic only if its level is at or above the tracking level, but logs it either way
 * through Diagnostic.log, which applies the logger's own threshold. Every stored diagnostic is
 * also appended to allDiagnosticts, so getAllOrdered can return them in arrival order across
 * lists. Data store schema updates and target object names are kept beside them, and getErrors
 * splits ERROR package diagnostics into primary and secondary failures.
 */
package com.torneno.ix.diagnostics;

import com.appian.core.collections.Iterables2;
import com.torneno.ix.AbstractMapTypeMap;
import com.torneno.ix.Haul;
import com.torneno.ix.ObjectSetTypeMap;
import com.torneno.ix.TransportException;
import com.torneno.ix.Type;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * A collection of {@link Diagnostic}s, optionally associated with {@link ObjectIdentifier}s, filtered by a tracking
 * level.
 */
public class Diagnostics {
  public static final Logger LOG = Logger.getLogger(Diagnostics.class);

  /**
   * Initial list capacities; DEBUG tracking stores far more package entries than INFO or above,
   * hence the larger size.
   */
  private static final int DEFAULT_DIAGNOSTICS_COUNT_DEBUG = 1024;
  private static final int DEFAULT_DIAGNOSTICS_COUNT_INFO = 32;

  private static final int DEFAULT_TARGET_DIAGNOSTICS_COUNT = 32;
  private static final int DEFAULT_GENERAL_DIAGNOSTICS_COUNT = 10;

  /**
   * Mutable; a change affects only later adds, not diagnostics already stored or dropped.
   */
  private Diagnostic.Level trackingLevel;

  /**
   * This list may grow large.
   */
  private final List<PackageObjectDiagnostic> packageDiagnostics;
  private final List<TargetObjectDiagnostic> targetDiagnostics;
  private final List<Diagnostic> noObjectAssociatedDiagnostics;
  /**
   * Holds the same objects as the three lists, in the order they were added.
   */
  private final List<Diagnostic> allDiagnosticts;

  private final List<PackageObjectIdentifier> packageSchemaUpdates;
  private final List<TargetObjectIdentifier> targetSchemaUpdates;

  /**
   * Per-Type map from source id, or uuid for target objects, to display name.
   */
  private final LocaleStringMapTypeMap objectNames;

  public Diagnostics(final Diagnostic.Level trackingLevel) {
    super();

    this.trackingLevel = trackingLevel;

    // Picks 32 for INFO, WARN or ERROR tracking and 1024 for DEBUG.
    this.packageDiagnostics = new ArrayList<PackageObjectDiagnostic>(
        trackingLevel.isGreaterThanOrEqual(Diagnostic.Level.INFO)
            ? DEFAULT_DIAGNOSTICS_COUNT_INFO : DEFAULT_DIAGNOSTICS_COUNT_DEBUG);

    this.targetDiagnostics = new ArrayList<TargetObjectDiagnostic>(DEFAULT_TARGET_DIAGNOSTICS_COUNT);
    this.noObjectAssociatedDiagnostics = new ArrayList<Diagnostic>(DEFAULT_GENERAL_DIAGNOSTICS_COUNT);
    this.objectNames = new LocaleStringMapTypeMap();
    this.allDiagnosticts = new ArrayList<Diagnostic>(packageDiagnostics.size()
        + targetDiagnostics.size() + noObjectAssociatedDiagnostics.size());

    this.packageSchemaUpdates = new ArrayList<>();
    this.targetSchemaUpdates = new ArrayList<>();
  }

  public Diagnostic.Level getTrackingLevel() {
    return trackingLevel;
  }

  public void setTrackingLevel(final Diagnostic.Level trackingLevel) {
    this.trackingLevel = trackingLevel;
  }

  /**
   * Wraps a copy of d with its identifier; a diagnostic below the tracking level is logged but not
   * stored.
   */
  public void addPackageDiagnostic(Type<?, ?, ?> type,
      final Object sourceId, final Object destinationId, Diagnostic d) {
    PackageObjectDiagnostic od = new PackageObjectDiagnostic(
        new PackageObjectIdentifier(type, sourceId, destinationId), d);

    if (od.getLevel().isGreaterThanOrEqual(trackingLevel)) {
      packageDiagnostics.add(od);
      allDiagnosticts.add(od);
    }

    od.log(Diagnostics.LOG, Locale.US);
  }

  /**
   * Always recorded as a DATA_STORE identifier, with no level filtering.
   */
  public void addPackageSchemaUpdate(final Object sourceId, final Object destinationId) {
    PackageObjectIdentifier oi = new PackageObjectIdentifier(Type.DATA_STORE, sourceId, destinationId);
    packageSchemaUpdates.add(oi);
  }

  /**
   * The name is recorded only when the diagnostic is stored; a null uuid or id throws
   * NullPointerException from TargetObjectIdentifier before anything is stored.
   */
  public <H extends Haul<I, U>, I, U> void addTargetDiagnostic(
      Type<H, I, U> type, U uuid, I id, LocaleString name, Diagnostic d) {
    TargetObjectDiagnostic od = new TargetObjectDiagnostic(
        new TargetObjectIdentifier<H, I, U>(type, uuid, id), d);

    if (od.getLevel().isGreaterThanOrEqual(trackingLevel)) {
      targetDiagnostics.add(od);
      setObjectName(type, uuid, name);
      allDiagnosticts.add(od);
    }

    od.log(Diagnostics.LOG, Locale.US);
  }

  /**
   * Unlike addTargetDiagnostic, always stores the name, keyed under DATA_STORE by uuid.
   */
  public void addTargetSchemaUpdate(final Object uuid, final Object id, final LocaleString name) {
    TargetObjectIdentifier oi = new TargetObjectIdentifier(Type.DATA_STORE, uuid, id);
    targetSchemaUpdates.add(oi);
    setObjectName(Type.DATA_STORE, uuid, name);
  }

  /**
   * Stored unwrapped, so these entries carry no identifier.
   */
  public void addNoObjectAssociatedDiagnostic(Diagnostic d) {
    if (d.getLevel().isGreaterThanOrEqual(trackingLevel)) {
      noObjectAssociatedDiagnostics.add(d);
      allDiagnosticts.add(d);
    }

    d.log(Diagnostics.LOG, Locale.US);
  }

  /**
   * Looks only at diagnostics; recorded schema updates do not make it non-empty.
   */
  public boolean isEmpty() {
    return packageDiagnostics.isEmpty() && targetDiagnostics.isEmpty()
        && noObjectAssociatedDiagnostics.isEmpty();
  }

  /**
   * Matches the level exactly: with two WARN and one ERROR stored, count(WARN) is 2, not 3.
   */
  public int count(Diagnostic.Level targetLevel) {
    int count = 0;

    for (PackageObjectDiagnostic d : packageDiagnostics) {
      if (d.getLevel() == targetLevel) {
        count++;
      }
    }

    for (TargetObjectDiagnostic d : targetDiagnostics) {
      if (d.getLevel() == targetLevel) {
        count++;
      }
    }

    for (Diagnostic d : noObjectAssociatedDiagnostics) {
      if (d.getLevel() == targetLevel) {
        count++;
      }
    }

    return count;
  }

  /**
   * These three getters each return an immutable copy, so later adds do not show in a list already
   * returned.
   */
  public List<PackageObjectDiagnostic> getPackageItems() {
    return ImmutableList.copyOf(packageDiagnostics);
  }

  public List<TargetObjectDiagnostic> getTargetItems() {
    return ImmutableList.copyOf(targetDiagnostics);
  }

  public List<Diagnostic> getNoObjectAssociatedItems() {
    return ImmutableList.copyOf(noObjectAssociatedDiagnostics);
  }

  /**
   * Returns the live list rather than a copy, unlike the item getters.
   */
  public List<PackageObjectIdentifier> getPackageSchemaUpdates() {
    return packageSchemaUpdates;
  }

  public List<TargetObjectIdentifier> getTargetSchemaUpdates() {
    return targetSchemaUpdates;
  }

  /**
   * Exact-level filter over one list, as in count; the WithLevelOrAbove variants below include
   * higher levels too.
   */
  public List<PackageObjectDiagnostic> getPackageItemsWithLevel(Diagnostic.Level targetLevel) {
    ImmutableList.Builder<PackageObjectDiagnostic> packageItems = ImmutableList.builder();

    for (PackageObjectDiagnostic d : packageDiagnostics) {
      if (d.getLevel() == targetLevel) {
        packageItems.add(d);
      }
    }

    return packageItems.build();
  }

  public List<TargetObjectDiagnostic> getTargetItemsWithLevel(Diagnostic.Level targetLevel) {
    ImmutableList.Builder<TargetObjectDiagnostic> targetItems = ImmutableList.builder();

    for (TargetObjectDiagnostic d : targetDiagnostics) {
      if (d.getLevel() == targetLevel) {
        targetItems.add(d);
      }
    }

    return targetItems.build();
  }

  public List<Diagnostic> getNoObjectAssociatedItemsWithLevel(Diagnostic.Level targetLevel) {
    ImmutableList.Builder<Diagnostic> noObjectAssociatedItems = ImmutableList.builder();

    for (Diagnostic d : noObjectAssociatedDiagnostics) {
      if (d.getLevel() == targetLevel) {
        noObjectAssociatedItems.add(d);
      }
    }

    return noObjectAssociatedItems.build();
  }

  /**
   * With targetLevel WARN this returns the WARN and ERROR entries.
   */
  public List<PackageObjectDiagnostic> getPackageItemsWithLevelOrAbove(Diagnostic.Level targetLevel) {
    ImmutableList.Builder<PackageObjectDiagnostic> packageItems = ImmutableList.builder();

    for (PackageObjectDiagnostic d : packageDiagnostics) {
      if (d.getLevel().isGreaterThanOrEqual(targetLevel)) {
        packageItems.add(d);
      }
    }

    return packageItems.build();
  }

  public List<TargetObjectDiagnostic> getTargetItemsWithLevelOrAbove(Diagnostic.Level targetLevel) {
    ImmutableList.Builder<TargetObjectDiagnostic> targetItems = ImmutableList.builder();

    for (TargetObjectDiagnostic d : targetDiagnostics) {
      if (d.getLevel().isGreaterThanOrEqual(targetLevel)) {
        targetItems.add(d);
      }
    }

    return targetItems.build();
  }

  public List<Diagnostic> getNoObjectAssociatedItemsWithLevelOrAbove(Diagnostic.Level targetLevel) {
    ImmutableList.Builder<Diagnostic> noObjectAssociatedItems = ImmutableList.builder();

    for (Diagnostic d : noObjectAssociatedDiagnostics) {
      if (d.getLevel().isGreaterThanOrEqual(targetLevel)) {
        noObjectAssociatedItems.add(d);
      }
    }

    return noObjectAssociatedItems.build();
  }

  /**
   * Keeps insertion order across all three kinds, filtered to targetLevel or above.
   */
  public List<Diagnostic> getAllOrdered(Diagnostic.Level targetLevel) {
    return allDiagnosticts.stream()
        .filter(i -> i.getLevel().isGreaterThanOrEqual(targetLevel))
        .collect(Collectors.toList());
  }

  /**
   * Returns a snapshot of the current error diagnostics.
   */
  public Errors getErrors() {
    return new Errors(this);
  }

  /**
   * Provides convenient methods for retrieving error diagnostics.
   */
  public static class Errors {
    private final List<PackageObjectDiagnostic> allPackage;
    private final List<PackageObjectDiagnostic> primaryPackage;
    private final List<PackageObjectDiagnostic> secondaryPackage;
    private final List<TargetObjectDiagnostic> notInPackage;
    private final List<Diagnostic> noObjectAssociated;

    /**
     * Takes the ERROR entries of each list at construction, so later adds do not change this
     * snapshot. It first collects, per Type, the source ids of every package object that failed
     * with an ERROR, then lets SecondaryErrorPredicate use those sets to tell failures caused by
     * another failed object apart from the rest; Iterables2.deal receives secondaryPackage before
     * primaryPackage.
     */
    private Errors(Diagnostics diagnostics) {
      allPackage = diagnostics.getPackageItemsWithLevel(Diagnostic.Level.ERROR);
      primaryPackage = Lists.newArrayList();
      secondaryPackage = Lists.newArrayList();
      notInPackage = diagnostics.getTargetItemsWithLevel(Diagnostic.Level.ERROR);
      noObjectAssociated = diagnostics.getNoObjectAssociatedItemsWithLevel(Diagnostic.Level.ERROR);
      ObjectSetTypeMap failedSrcIds = new ObjectSetTypeMap();

      for (final PackageObjectDiagnostic d : allPackage) {
        final PackageObjectIdentifier oi = (PackageObjectIdentifier) d.getObject();

        // Identifiers without a type or source id cannot be tracked as failed
        if (oi.getType() != null && oi.getSrcId() != null) {
          ((Set) failedSrcIds.get(oi.getType())).add(oi.getSrcId());
        }
      }

      // For example, if object A fails and object B fails with an UnresolvedException naming A's
      // type and source id, B's diagnostic matches the predicate while A's does not, unless A's
      // own cause matches.
      Iterables2.deal(allPackage, new SecondaryErrorPredicate(failedSrcIds), secondaryPackage, primaryPackage);
    }

    public List<PackageObjectDiagnostic> getAllPackage() {
      return allPackage;
    }

    public List<PackageObjectDiagnostic> getPrimary() {
      return primaryPackage;
    }

    public List<PackageObjectDiagnostic> getSecondary() {
      return secondaryPackage;
    }

    public List<TargetObjectDiagnostic> getNotInPackage() {
      return notInPackage;
    }

    public List<Diagnostic> getNoObjectAssociated() {
      return noObjectAssociated;
    }
  }

  /**
   * Matches an ERROR package diagnostic whose exception cause, unwrapped through one
   * TransportException, is an UnresolvedException pointing at a source id in failedSrcIds, or an
   * AppianException with one of the two codes saying another datatype failed.
   */
  private static class SecondaryErrorPredicate implements Predicate<PackageObjectDiagnostic> {
    private final ObjectSetTypeMap failedSrcIds;

    private SecondaryErrorPredicate(final ObjectSetTypeMap failedObjects) {
      super();
      this.failedSrcIds = Preconditions.checkNotNull(failedObjects);
    }

    @Override
    public boolean apply(final PackageObjectDiagnostic input) {
      if (Diagnostic.Level.ERROR.equals(input.getLevel())
          && input.getException() != null) {
        // Only the cause is inspected, not the exception itself; a diagnostic whose exception has
        // no cause never matches.
        Throwable cause = input.getException().getCause();

        if (cause instanceof TransportException) {
          cause = cause.getCause();
        }

        if (cause instanceof UnresolvedException) {
          final UnresolvedException ue = (UnresolvedException) cause;

          // The null check avoids a lookup with no type; the source id must have failed under that
          // same type.
          if (ue.getType() != null && failedSrcIds.get(ue.getType()).contains(ue.getSourceId())) {
            return true;
          }
        }

        if (cause instanceof AppianException) {
          final AppianException ae = (AppianException) cause;

          if (ErrorCode.IX_PACKAGE_DATATYPE_TRANSPORT_FAILED_DUE_TO_OTHER_DATATYPE_FAILURE.equals(ae.getErrorCode())
              || ErrorCode.IX_DEPENDENT_DATATYPE_TRANSPORT_FAILED_DUE_TO_OTHER_DATATYPE_FAILURE.equals(ae.getErrorCode())) {
            return true;
          }
        }
      }

      return false;
    }
  }

  /**
   * Supplies a new HashMap as the per-Type name map for objectNames.
   */
  private static class LocaleStringMapTypeMap extends AbstractMapTypeMap<Map<Object, LocaleString>> {
    @Override
    protected <H extends Haul<I, U>, I, U> Map<Object, LocaleString> createInstance(Type<H, I, U> type) {
      return new HashMap<Object, LocaleString>();
    }
  }

  public LocaleString getObjectName(final Type<?, ?, ?> type, final Object sourceId) {
    // Returns null when no name was set for this type and id.
    return (LocaleString) ((Map) objectNames.get(type)).get(sourceId);
  }

  public void setObjectName(final Type<?, ?, ?> type, Object sourceId, final LocaleString name) {
    ((Map) objectNames.get(type)).put(sourceId, name);
  }

  /**
   * Uses the entry for targetLocale when present and otherwise the LocaleString's toString();
   * returns null when no name is stored.
   */
  public String getObjectName(Type<?, ?, ?> type, Object sourceId, final Locale targetLocale) {
    LocaleString name = getObjectName(type, sourceId);

    if (name == null) {
      return null;
    } else {
      if (name.containsLocale(targetLocale)) {
        return name.get(targetLocale);
      } else {
        return name.toString();
      }
    }
  }

  /**
   * Empties the diagnostics and names but leaves the schema update lists and the tracking level as
   * they are.
   */
  public void clear() {
    packageDiagnostics.clear();
    targetDiagnostics.clear();
    noObjectAssociatedDiagnostics.clear();
    allDiagnosticts.clear();
    objectNames.clear();
  }

  @Override
  public String toString() {
    // Lists package, target and unassociated diagnostics, then package and target schema updates,
    // then objectNames.
    ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE);

    for (PackageObjectDiagnostic d : packageDiagnostics) {
      tsb.append(d);
    }

    for (TargetObjectDiagnostic d : targetDiagnostics) {
      tsb.append(d);
    }

    for (Diagnostic d : noObjectAssociatedDiagnostics) {
      tsb.append(d);
    }

    for (PackageObjectIdentifier packageSchemaUpdate : packageSchemaUpdates) {
      tsb.append(packageSchemaUpdate);
    }

    for (TargetObjectIdentifier targetSchemaUpdate : targetSchemaUpdates) {
      tsb.append(targetSchemaUpdate);
    }

    tsb.append("objectNames", objectNames);
    return tsb.toString();
  }
}

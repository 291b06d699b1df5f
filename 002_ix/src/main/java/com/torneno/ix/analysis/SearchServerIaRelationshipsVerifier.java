/*
 * Compares the relationships the search server holds for a rule with the set derived from the
 * rule's actual dependencies or impacts, then logs and returns the difference. Each public entry
 * point skips content whose UUID starts with SYSTEM_, converts the actual rules to TypedUuids
 * (again skipping SYSTEM_ ones), builds the target TypedUuid from the content's type and subtype,
 * and applies a grace period measured from the content's update time. Past that period it fetches
 * the stored relationships from ObjectRelationshipsService, keeps only RULE_TYPES, and diffs the
 * two sets. Failures are logged and become EMPTY_DIFF, so callers cannot tell an error or a skip
 * from a match.
 */
package com.torneno.ix.analysis;

import com.torneno.core.expr.rule.Rule;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectRelationships;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.suiteapi.content.Content;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Used to verify relationship data in our Search Server against the data generated from AppianScript saves.
 *
 * See class {@link ObjectRelationships} for clarification regarding relationships.
 *
 * Currently only verifies rules relationships.
 */
public class SearchServerIaRelationshipsVerifier {
  private static final Logger LOG = Logger.getLogger(SearchServerIaRelationshipsVerifier.class);

  /** The only {@link IaType}s that will be analyzed */
  public static final Set<IaType> RULE_TYPES = Sets.newHashSet(IaType.CONSTANT, IaType.FREEFORM_RULE,
      IaType.QUERY_RULE);

  /**
   * Number of milliseconds after a rule save during which nothing is verified,
   * as the search server may not be up-to-date yet.
   */
  @VisibleForTesting
  static final long GRACE_PERIOD_MS = TimeUnit.MINUTES.toMillis(2);
  /**
   * Shared result for skips, the grace period, errors and exact matches; both sets are immutable
   * empty sets, so no caller can change it.
   */
  private static final RelationshipsDiff EMPTY_DIFF = new RelationshipsDiff(Collections.emptySet(),
      Collections.emptySet());
  private final ObjectRelationshipsService objectRelationshipsService;

  public SearchServerIaRelationshipsVerifier(ObjectRelationshipsService objectRelationshipsService) {
    this.objectRelationshipsService = Preconditions.checkNotNull(objectRelationshipsService);
  }

  /**
   * Checks the dependencies stored in the search server against the provided 'actual'
   * {@link Rule}s from AppianScript.
   *
   * If there are differences between them both will be logged (and returned).
   *
   * Errors are logged and swallowed.
   */
  public RelationshipsDiff verifyDependencies(Content ruleContent, Rule[] actualDependencies) {
    // Content with a SYSTEM_ UUID is never checked and always yields EMPTY_DIFF.
    if (isSystem(ruleContent)) {
      return EMPTY_DIFF;
    }
    try {
      Set<TypedUuid> fromK = toTypedUuids(actualDependencies);
      // toIaType throws for content that is not a rule or has an unknown subtype; the catch below
      // turns that into a warning and EMPTY_DIFF.
      TypedUuid typedUuid = new TypedUuid(toIaType(ruleContent), ruleContent.getUuid());
      return verifyDependencies(typedUuid, ruleContent.getUpdatedTimestamp(), RULE_TYPES, fromK);
    } catch (Exception e) {
      LOG.warn("Could not verify dependencies in search server for: " + ruleContent, e);
      return EMPTY_DIFF;
    }
  }

  /**
   * Checks the impacts stored in the search server against the provided 'actual' {@link Rule}s
   * from AppianScript.
   *
   * If there are differences between them both will be logged (and returned).
   *
   * Errors are logged and swallowed.
   */
  public RelationshipsDiff verifyImpacts(Content ruleContent, Rule[] actualImpacts) {
    if (isSystem(ruleContent)) {
      return EMPTY_DIFF;
    }
    try {
      Set<TypedUuid> fromK = toTypedUuids(actualImpacts);
      TypedUuid typedUuid = new TypedUuid(toIaType(ruleContent), ruleContent.getUuid());
      return verifyImpacts(typedUuid, ruleContent.getUpdatedTimestamp(), RULE_TYPES, fromK);
    } catch (Exception e) {
      LOG.warn("Could not verify impacts in search server for: " + ruleContent, e);
      return EMPTY_DIFF;
    }
  }

  private RelationshipsDiff verifyDependencies(TypedUuid target, Timestamp lastModifiedTime,
      Set<IaType> typesToConsider, Set<TypedUuid> actualDependencies) {
    long ageMs = System.currentTimeMillis() - lastModifiedTime.getTime();
    // Example: content updated 90 seconds ago gives ageMs 90,000, which is within 120,000, so
    // nothing is fetched; at 150,000 the check runs. An update time in the future gives a negative
    // age and is also skipped.
    if (ageMs <= GRACE_PERIOD_MS) {
      return EMPTY_DIFF;
    }
    RelationshipsDiff diff = verifyDependenciesWithoutLogging(target, lastModifiedTime, typesToConsider,
        actualDependencies);

    if (!diff.isIdentical()) {
      // Only a non-identical diff is logged, and the minutes in the message come from this same
      // age.
      logDiff(target, diff, ageMs, "Dependencies");
    }
    return diff;
  }

  private RelationshipsDiff verifyDependenciesWithoutLogging(TypedUuid target, Timestamp lastModifiedTime,
      Set<IaType> typesToConsider, Set<TypedUuid> actualDependencies) {
    ObjectRelationships or = objectRelationshipsService.getDependencies(target);
    return calculateDiff(target, lastModifiedTime, typesToConsider, actualDependencies, or);
  }

  private RelationshipsDiff verifyImpacts(TypedUuid target, Timestamp lastModifiedTime, Set<IaType> typesToConsider,
      Set<TypedUuid> actualImpacts) {
    long ageMs = System.currentTimeMillis() - lastModifiedTime.getTime();
    // The same grace-period rule as for dependencies applies, so impacts of a recently saved rule
    // are never fetched.
    if (ageMs <= GRACE_PERIOD_MS) {
      return EMPTY_DIFF;
    }

    RelationshipsDiff diff = verifyImpactsWithoutLogging(target, lastModifiedTime, typesToConsider, actualImpacts);

    if (!diff.isIdentical()) {
      logDiff(target, diff, ageMs, "Impacts");
    }
    return diff;
  }

  private RelationshipsDiff verifyImpactsWithoutLogging(TypedUuid target, Timestamp lastModifiedTime,
      Set<IaType> typesToConsider, Set<TypedUuid> actualImpacts) {
    ObjectRelationships or = objectRelationshipsService.getImpacts(target);
    return calculateDiff(target, lastModifiedTime, typesToConsider, actualImpacts, or);
  }

  private RelationshipsDiff calculateDiff(TypedUuid target, Timestamp lastModifiedTime, Set<IaType> typesToConsider,
      Set<TypedUuid> actualRelationships, ObjectRelationships relationshipsFromEs) {

    Set<TypedUuid> fromEs = toTypedUuids(relationshipsFromEs, typesToConsider);

    // Example: actual {A, B} and stored {B, C} give a non-empty symmetric difference, so the
    // result has missing {A} and extra {C}; equal sets return the shared EMPTY_DIFF.
    if (Sets.symmetricDifference(actualRelationships, fromEs).isEmpty()) {
      return EMPTY_DIFF;
    }

    // Sets.difference returns live views over the two sets; both are built per call and held
    // nowhere else, so the diff stays fixed after return.
    return new RelationshipsDiff(
        // relationships in authoritative source but not in ES
        Sets.difference(actualRelationships, fromEs),
        // relationships in ES but not authoritative source
        Sets.difference(fromEs, actualRelationships)
    );
  }

  private void logDiff(TypedUuid target, RelationshipsDiff diff, long msSinceLastUpdate, String relationshipName) {
    StringBuilder sb = new StringBuilder()
        .append(relationshipName).append(" of ").append(target);
    // toMinutes truncates, so an age of 179,000 ms is reported as 2 minutes.
    sb.append(", last modified ").append(TimeUnit.MILLISECONDS.toMinutes(msSinceLastUpdate)).append(" minutes ago");
    sb.append(". Found in authoritative source but not in search server: ").append(diff.missingRelationships);
    sb.append(". Found in search server but not in authoritative source: ").append(diff.extraRelationships);
    sb.append(".");
    LOG.warn(sb.toString());
  }

  /**
   * Holds the two sets as given, without copying; isIdentical is true only when both are empty.
   */
  static class RelationshipsDiff {
    private final Set<TypedUuid> missingRelationships;
    private final Set<TypedUuid> extraRelationships;

    public RelationshipsDiff(Set<TypedUuid> missingRelationships,
        Set<TypedUuid> extraRelationships) {
      this.missingRelationships = missingRelationships;
      this.extraRelationships = extraRelationships;
    }

    public Set<TypedUuid> getMissingRelationships() {
      return missingRelationships;
    }

    public Set<TypedUuid> getExtraRelationships() {
      return extraRelationships;
    }

    public boolean isIdentical() {
      return missingRelationships.isEmpty() && extraRelationships.isEmpty();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(getClass().getSimpleName());
      sb.append("{missingRelationships=").append(missingRelationships);
      sb.append(", extraRelationships=").append(extraRelationships).append("}");
      return sb.toString();
    }
  }

  private static Set<TypedUuid> toTypedUuids(ObjectRelationships or, Set<IaType> typesToInclude) {
    Set<TypedUuid> typedUuids = Sets.newHashSet();
    for (TypedUuid typedUuid : or.getAllTypedUuids()) {
      // A null type filter keeps every stored relationship; otherwise types outside the set are
      // dropped before comparing, so stored relationships to non-rule objects never appear as
      // extra.
      if (typesToInclude != null && !typesToInclude.contains(typedUuid.getType())) {
        continue;
      }
      typedUuids.add(typedUuid);
    }
    return typedUuids;
  }

  public static Set<TypedUuid> toTypedUuids(Rule[] rules) {
    Set<TypedUuid> typedUuids = Sets.newHashSet();
    for (Rule r : rules) {
      // SYSTEM_ rules are left out of the actual set, in the same way that a SYSTEM_ target is
      // skipped entirely.
      if (isSystem(r)) {
        continue;
      }
      IaType iaType = toIaType(r);
      typedUuids.add(new TypedUuid(iaType, r.getUuid()));
    }
    return typedUuids;
  }

  private static IaType toIaType(Rule r) {
    // Only three rule types map to IaTypes, the same three as in RULE_TYPES; any other type
    // throws, which the public methods turn into EMPTY_DIFF.
    switch (r.getType()) {
      case CONSTANT:
        return IaType.CONSTANT;
      case FREEFORM:
        return IaType.FREEFORM_RULE;
      case QUERY_RULE:
        return IaType.QUERY_RULE;
      default:
        throw new IllegalStateException("Unexpected rule type: " + r.getType());
    }
  }

  private static IaType toIaType(Content c) {
    // 32 is the content type of rules
    if (32 != c.getType().intValue()) {
      throw new IllegalStateException("Unexpected content type: " + c.getType());
    }
    // Subtypes 0, 1 and 3 map to the three rule IaTypes; any other subtype, including 2, throws.
    switch (c.getSubtype()) {
      case 0: return IaType.CONSTANT;
      case 1: return IaType.FREEFORM_RULE;
      case 3: return IaType.QUERY_RULE;
      default:
        throw new IllegalStateException("Unexpected content subtype: " + c.getSubtype());
    }
  }

  private static boolean isSystem(Content c) {
    return isSystemUuid(c.getUuid());
  }

  private static boolean isSystem(Rule r) {
    return isSystemUuid(r.getUuid());
  }

  private static boolean isSystemUuid(String uuid) {
    // The prefix test is case-sensitive, and a null UUID throws NullPointerException here.
    return uuid.startsWith("SYSTEM_");
  }
}

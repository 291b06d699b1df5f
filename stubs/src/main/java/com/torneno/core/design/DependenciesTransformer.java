/* Stand-in for the server platform (not part of ix): collects what a process model's expressions refer to: the rules found
 * (with where they are), the rule uuids not found, and the datatypes, by id and by qualified name. Found by token scanning
 * (see core.expr.Tokens). */
package com.torneno.core.design;

import com.torneno.core.expr.Tokens;
import com.torneno.core.expr.rule.Rule;
import com.torneno.process.validation.Location;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;

public class DependenciesTransformer implements Transformer {
  private final boolean includeSystemRules;
  private final Multimap<Rule, Location> rulesWithLocations = LinkedHashMultimap.create();
  private final Set<String> invalidRuleUuids = new LinkedHashSet<>();
  private final Set<QName> typeUuids = new LinkedHashSet<>();
  private final Set<Long> typesReferencedById = new LinkedHashSet<>();
  private final Set<QName> typesReferencedByQName = new LinkedHashSet<>();

  public DependenciesTransformer(boolean includeSystemRules) {
    this.includeSystemRules = includeSystemRules;
  }

  @Override
  public String transform(String expression, Location location) {
    for (Tokens.Token token : Tokens.scan(expression)) {
      Rule rule = token.rule();
      switch (token.getKind()) {
        case RULE_NAME:
        case RULE_UUID:
          if (rule != null && (includeSystemRules || !rule.isSystem())) {
            rulesWithLocations.put(rule, location.atLine(token.getLine()));
          } else if (rule == null && token.getUuid() != null && !Rule.isSystemUuid(token.getUuid())) {
            invalidRuleUuids.add(token.getUuid());
          }
          break;
        case TYPE_ID:
          typesReferencedById.add(token.typeId());
          if (token.qname() != null) {
            typeUuids.add(token.qname());
          }
          break;
        default:
          typesReferencedByQName.add(token.qname());
          typeUuids.add(token.qname());
      }
    }
    return expression;
  }

  public Multimap<Rule, Location> getRulesWithLocations() {
    return rulesWithLocations;
  }

  /** The #"uuid" rule references that name no rule. */
  public Set<String> getInvalidRuleUUIDS() {
    return invalidRuleUuids;
  }

  /** The qualified names of all datatypes referred to (by name, or by the id of a datatype found). */
  public Set<QName> getTypeUuids() {
    return typeUuids;
  }

  public Set<Long> getTypesReferencedById() {
    return typesReferencedById;
  }

  public Set<QName> getTypesReferencedByQName() {
    return typesReferencedByQName;
  }
}

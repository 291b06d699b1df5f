/* Stand-in for the server platform (not part of ix): what discovery found in expressions: the rules and datatypes they
 * refer to, with lines. Found by token scanning (see core.expr.Tokens); references resolve when asked for. */
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Tokens;
import com.torneno.core.expr.rule.Rule;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.util.DatatypeUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class DiscoveryBindings {
  private final List<Tokens.Token> tokens;

  public DiscoveryBindings(List<Tokens.Token> tokens) {
    this.tokens = tokens;
  }

  /** The content ids of the rules referred to and found. */
  public Set<ObjsWithLines.RuleIdWithLine> getAllRuleIdsWithLines(boolean includeSystemRules) {
    Set<ObjsWithLines.RuleIdWithLine> found = new LinkedHashSet<>();
    for (Tokens.Token token : tokens) {
      Rule rule = token.rule();
      if (rule != null && (includeSystemRules || !rule.isSystem())) {
        found.add(new ObjsWithLines.RuleIdWithLine(rule.getContentId(), token.getLine()));
      }
    }
    return found;
  }

  /** The uuids of the rules referred to: every #"uuid", found or not, and those of the rules referred to by name. */
  public Set<ObjsWithLines.RuleUuidWithLine> getAllRuleUuidsWithLines(boolean includeSystemRules) {
    Set<ObjsWithLines.RuleUuidWithLine> found = new LinkedHashSet<>();
    for (Tokens.Token token : tokens) {
      String uuid = token.getKind() == Tokens.Kind.RULE_UUID ? token.getUuid()
          : token.getKind() == Tokens.Kind.RULE_NAME && token.rule() != null ? token.rule().getUuid() : null;
      if (uuid != null && (includeSystemRules || !Rule.isSystemUuid(uuid))) {
        found.add(new ObjsWithLines.RuleUuidWithLine(uuid, token.getLine()));
      }
    }
    return found;
  }

  /** The ids of the datatypes referred to and found. */
  public Set<ObjsWithLines.TypeIdWithLine> getAllTypeIdsWithLines() {
    return typeIds(false);
  }

  /** The ids of the datatypes referred to and found that are not deactivated. */
  public Set<ObjsWithLines.TypeIdWithLine> getTypeIdsForActiveTypesWithLines() {
    return typeIds(true);
  }

  /** The qualified names of all datatypes referred to. */
  public Set<ObjsWithLines.QNameWithLine> getAllTypeQNamesWithLines() {
    Set<ObjsWithLines.QNameWithLine> found = new LinkedHashSet<>();
    for (Tokens.Token token : tokens) {
      QName qname = token.qname();
      if (qname != null) {
        found.add(new ObjsWithLines.QNameWithLine(qname, token.getLine()));
      }
    }
    return found;
  }

  /** The qualified names referred to that name no datatype. */
  public Set<ObjsWithLines.QNameWithLine> getAllInvalidTypeQNamesWithLines() {
    Set<ObjsWithLines.QNameWithLine> found = new LinkedHashSet<>();
    for (Tokens.Token token : tokens) {
      if (token.getKind() == Tokens.Kind.TYPE_QNAME && token.datatype() == null) {
        found.add(new ObjsWithLines.QNameWithLine(token.qname(), token.getLine()));
      }
    }
    return found;
  }

  private Set<ObjsWithLines.TypeIdWithLine> typeIds(boolean activeOnly) {
    Set<ObjsWithLines.TypeIdWithLine> found = new LinkedHashSet<>();
    for (Tokens.Token token : tokens) {
      Datatype dt = token.datatype();
      if (dt != null && !(activeOnly && DatatypeUtils.isDeactivated(dt))) {
        found.add(new ObjsWithLines.TypeIdWithLine(dt.getId(), token.getLine()));
      }
    }
    return found;
  }
}

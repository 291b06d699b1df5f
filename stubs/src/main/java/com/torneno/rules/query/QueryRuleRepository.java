/* Stand-in for the server platform (not part of ix): keeps query rules as QueryRule content objects of the content
 * service, and their roles in the content role maps. */
package com.torneno.rules.query;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.expression.ExpressionService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.model.DatatypeModelRepositoryProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class QueryRuleRepository {
  private final ContentService cs;

  /** The stand-in needs only the content service (it does not check the queries against the data types). */
  public QueryRuleRepository(ContentService cs, ExpressionService es, TypeService ts,
      DatatypeModelRepositoryProvider dtmRepoProvider) {
    this.cs = cs;
  }

  public Query load(Long id) throws InvalidContentException {
    return ((QueryRule) cs.getVersion(id, ContentConstants.VERSION_CURRENT)).getQuery();
  }

  /** Creates the query rule, or a new version of it when the query has the id of the query rule of its uuid (an id that
   * came in a package from another server does not count); answers the id of the version. */
  public Long save(Query query) throws AppianException {
    QueryRule rule = new QueryRule(query);
    if (query.getId() == null || query.getUuid() != null && !query.getId().equals(cs.getIdByUuid(query.getUuid()))) {
      return cs.create(rule, ContentConstants.UNIQUE_FOR_SYSTEM_RULES_LATEST_VERSION);
    }
    return cs.createVersion(rule, ContentConstants.UNIQUE_FOR_TYPE).getId()[0];
  }

  public Set<ContentRole> getRoleSet(Long id) throws InvalidContentException {
    return new HashSet<>(Arrays.asList(cs.getRoleMap(id, false).getRoles()));
  }

  public void setRoleSet(Long id, Set<ContentRole> roles) throws InvalidContentException {
    ContentRoleMap roleMap = cs.getRoleMap(id, false);
    roleMap.setRoles(roles.toArray(new ContentRole[0]));
    cs.setRoleMap(id, roleMap, Boolean.TRUE);
  }
}

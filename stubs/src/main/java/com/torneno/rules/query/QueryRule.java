/* Stand-in for the server platform (not part of ix): the content object that holds a query rule's Query. */
package com.torneno.rules.query;

import com.torneno.suiteapi.rules.Rule;

public class QueryRule extends Rule {
  private Query query;

  public QueryRule() {
    super(SUBTYPE_RULE_QUERY);
  }

  public QueryRule(Query query) {
    this();
    this.query = query;
    setId(query.getId());
    setUuid(query.getUuid());
    setName(query.getName());
    setDescription(query.getDescription());
    setParent(query.getParent());
  }

  /** The query, with the id, uuid, name, description and parent of this content object. */
  public Query getQuery() {
    Query q = query == null ? new Query() : query;
    q.setId(getId());
    q.setUuid(getUuid());
    q.setName(getName());
    q.setDescription(getDescription());
    q.setParent(getParent());
    return q;
  }
}

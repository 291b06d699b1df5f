/* Stand-in for the server platform (not part of ix): a knowledge center (holds folders and documents). */
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

public abstract class KnowledgeCenter extends Content {
  private Integer expirationDays;

  protected KnowledgeCenter(int subtype) {
    super(TYPE_KNOWLEDGE_CENTER, subtype);
  }

  /** Days after which the documents of the knowledge center expire. */
  public Integer getExpirationDays() {
    return expirationDays;
  }

  public void setExpirationDays(Integer expirationDays) {
    this.expirationDays = expirationDays;
  }
}

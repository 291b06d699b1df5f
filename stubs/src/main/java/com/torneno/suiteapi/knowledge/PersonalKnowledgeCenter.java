/* Stand-in for the server platform (not part of ix): a user's personal knowledge center. */
package com.torneno.suiteapi.knowledge;

public class PersonalKnowledgeCenter extends KnowledgeCenter {
  public PersonalKnowledgeCenter() {
    super(SUBTYPE_KC_PERSONAL);
  }
}

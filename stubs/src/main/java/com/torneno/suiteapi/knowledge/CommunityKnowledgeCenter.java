/* Stand-in for the server platform (not part of ix): the knowledge center of a community. */
package com.torneno.suiteapi.knowledge;

public class CommunityKnowledgeCenter extends KnowledgeCenter {
  public CommunityKnowledgeCenter() {
    super(SUBTYPE_KC_COMMUNITY);
  }
}

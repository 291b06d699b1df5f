/* Stand-in for the server platform (not part of ix): a community (holds knowledge centers). */
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

public class Community extends Content {
  public Community() {
    super(TYPE_COMMUNITY, 0);
  }
}

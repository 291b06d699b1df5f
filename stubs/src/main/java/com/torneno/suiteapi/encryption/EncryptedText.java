/* Stand-in for the server platform (not part of ix): an encrypted secret, in its stored (text) form. */
package com.torneno.suiteapi.encryption;

import java.io.Serializable;

public class EncryptedText implements Serializable {
  private final String value;

  public EncryptedText(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}

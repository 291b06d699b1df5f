/* Stand-in for the server platform (not part of ix): encryption of secrets with the host's key. */
package com.torneno.suiteapi.encryption;

public interface EncryptionService {
  EncryptedText encrypt(String plainText);

  /** @throws IllegalArgumentException when the text was not encrypted with this host's key */
  String decrypt(EncryptedText encryptedText);
}

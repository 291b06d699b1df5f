/* Stand-in for the server platform (not part of ix): AES with a key made from the server's secret; the encrypted text
 * is Base64. */
package com.torneno.common.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptographerImpl implements Cryptographer {
  private final SecretKeySpec key;

  public CryptographerImpl(String secret) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
    key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
  }

  @Override
  public String decrypt(String encrypted) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, key);
    return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
  }
}

/* Stand-in for the server platform (not part of ix): AES-GCM encryption with a key the host creates at start and holds in
 * memory; the text form is base64(iv + ciphertext). */
package com.torneno.suiteapi.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class EncryptionServiceImpl implements EncryptionService {
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;

  private final SecretKey key;
  private final SecureRandom random = new SecureRandom();

  public EncryptionServiceImpl() {
    try {
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(256);
      key = generator.generateKey();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot create the host key", e);
    }
  }

  @Override
  public EncryptedText encrypt(String plainText) {
    try {
      byte[] iv = new byte[IV_BYTES];
      random.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
      return new EncryptedText(Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length)
          .put(iv).put(cipherText).array()));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot encrypt", e);
    }
  }

  @Override
  public String decrypt(EncryptedText encryptedText) {
    try {
      byte[] bytes = Base64.getDecoder().decode(encryptedText.getValue());
      if (bytes.length <= IV_BYTES) {
        throw new IllegalArgumentException("Not an encrypted text");
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
      return new String(cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("Not encrypted with this host's key", e);
    }
  }
}

/* Stand-in for the server platform (not part of ix): decrypts the text the server encrypted (import customization files). */
package com.torneno.common.crypto;

public interface Cryptographer {
  String decrypt(String encrypted) throws Exception;
}

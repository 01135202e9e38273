package org.apache.hive.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects table keys before they are stored: hex text of a key, encrypted with AES under the
 * master key.
 */
public class EncryptDecryptUtil {
  private static final byte[] MASTER_KEY =
      "hive.table.keys!".getBytes(StandardCharsets.UTF_8);

  public static String parseByte2HexStr(byte[] buf) {
    StringBuilder sb = new StringBuilder();
    for (byte b : buf) {
      sb.append(String.format("%02X", b & 0xFF));
    }
    return sb.toString();
  }

  /**
   * Encrypts the text with AES under the master key and returns the result as hex text.
   */
  public static String encrypt(String content) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MASTER_KEY, "AES"));
    return parseByte2HexStr(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
  }
}

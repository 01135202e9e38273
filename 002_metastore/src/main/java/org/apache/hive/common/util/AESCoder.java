package org.apache.hive.common.util;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

/**
 * AES key source for encoded table columns.
 */
public class AESCoder {
  private static final int KEY_SIZE = 128;

  /**
   * Returns a new random 128-bit AES key.
   */
  public static byte[] initKey() throws NoSuchAlgorithmException {
    KeyGenerator generator = KeyGenerator.getInstance("AES");
    generator.init(KEY_SIZE);
    return generator.generateKey().getEncoded();
  }
}

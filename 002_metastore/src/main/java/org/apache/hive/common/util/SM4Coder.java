package org.apache.hive.common.util;

import java.security.SecureRandom;

/**
 * SM4 key source for encoded table columns; the JDK has no SM4 key generator.
 */
public class SM4Coder {
  private static final int KEY_BYTES = 16;

  /**
   * Returns a new key of 128 random bits.
   */
  public static byte[] initKey() {
    byte[] key = new byte[KEY_BYTES];
    new SecureRandom().nextBytes(key);
    return key;
  }
}

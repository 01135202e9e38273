package com.galvitor.db.util;

import java.nio.ByteBuffer;

/**
 * Stand-in for the document database's client: byte buffer helpers.
 */
public class ByteBufs {
  public static ByteBuffer wrap(byte[] bytes) {
    return ByteBuffer.wrap(bytes);
  }
}

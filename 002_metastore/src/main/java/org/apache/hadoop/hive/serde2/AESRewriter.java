package org.apache.hadoop.hive.serde2;

/**
 * Column codec named by the table property column.encode.classname for AES-encoded columns.
 */
public class AESRewriter {
}

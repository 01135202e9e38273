package org.apache.hadoop.hive.serde2;

/**
 * Column codec named by the table property column.encode.classname for SM4-encoded columns.
 */
public class SMS4Rewriter {
}

/*
 * Lets a filter hook report which client extension features it supports.
 */
package org.apache.hadoop.hive.metastore;

public interface MetaStoreFilterHookExtension {
  boolean supportsClientExtension(IMetaStoreClientExtension.Feature feature);
}

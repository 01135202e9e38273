/*
 * Storage-level partition-location lookup that takes the same request and response types as the
 * client extension method, and declares InvalidObjectException where the client declares
 * TException.
 */
package org.apache.hadoop.hive.metastore;

import org.apache.hadoop.hive.metastore.api.InvalidObjectException;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.PartitionLocationsRequest;
import org.apache.hadoop.hive.metastore.api.PartitionLocationsResponse;

public interface RawStoreExtension {
  PartitionLocationsResponse listPartitionLocations(PartitionLocationsRequest request)
      throws MetaException, InvalidObjectException, NoSuchObjectException;
}

package org.apache.hadoop.hive.metastore;

import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.PartitionLocationsRequest;
import org.apache.hadoop.hive.metastore.api.PartitionLocationsResponse;
import org.apache.thrift.TException;

/**
 * Extension to {@link IMetaStoreClient}. This interface defines additional
 * client operations.
 */
public interface IMetaStoreClientExtension {
  /**
   * Feature flag for client extension functions.
   */
  enum Feature {
    /**
     * Each constant names one extension operation. Check supportsExtension before calling the
     * matching method, because listPartitionLocations may throw UnsupportedOperationException when
     * the server or client lacks the feature.
     */
    LIST_PARTITION_LOCATIONS
  }

  /**
   * Check if server supports a client extension function.
   *
   * @param feature client extension feature flag.
   * @return true if server supports the feature.
   */
  boolean supportsExtension(Feature feature);

  /**
   * Get list of partition locations for a given table.
   *
   * @param request requested partition
   * @return A list of response
   * @throws NoSuchObjectException no partition found
   * @throws MetaException        error in HMS
   * @throws TException           generic error
   * @throws UnsupportedOperationException this operation is not implemented.
   */
  PartitionLocationsResponse listPartitionLocations(PartitionLocationsRequest request)
      throws NoSuchObjectException, MetaException, TException, UnsupportedOperationException;
}

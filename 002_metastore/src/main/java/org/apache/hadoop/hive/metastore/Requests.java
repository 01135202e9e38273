/*
 * Static helpers that read PartitionLocationsRequest fields, normalizing the database and table
 * names and filling in defaults for absent values.
 */
package org.apache.hadoop.hive.metastore;

import com.google.common.base.Objects;

import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hive.metastore.api.PartitionLocationsRequest;
import org.apache.hive.common.util.HiveStringUtils;

final class Requests {
  private Requests() {}

  static String getDbName(PartitionLocationsRequest request) {
    return HiveStringUtils.normalizeIdentifier(request.getDbName());
  }

  static String getTblName(PartitionLocationsRequest request) {
    return HiveStringUtils.normalizeIdentifier(request.getTblName());
  }

  static List<String> getPartitionValues(PartitionLocationsRequest request) {
    // A null value list becomes an empty list, so callers can iterate without a null check.
    return Objects.firstNonNull(request.getPartitionValues(), Collections.<String>emptyList());
  }

  static short getMaxParts(PartitionLocationsRequest request) {
    // When maxParts was never set, -1 is returned in place of the field's default value.
    return  request.isSetMaxParts() ? request.getMaxParts() : -1;
  }
}

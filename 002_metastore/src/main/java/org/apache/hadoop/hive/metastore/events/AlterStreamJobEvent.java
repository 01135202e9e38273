/*
 * Wraps a StreamJob for listener callbacks. ListenerEvent keeps the success flag and HMS handler,
 * and getJob returns the job passed in.
 */
package org.apache.hadoop.hive.metastore.events;

import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.api.StreamJob;

public class AlterStreamJobEvent extends ListenerEvent {

  private StreamJob job;

  public AlterStreamJobEvent(StreamJob job, boolean success, HiveMetaStore.HMSHandler handler) {
    super(success, handler);
    this.job = job;
  }

  public StreamJob getJob() {
    return job;
  }
}

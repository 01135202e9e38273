package org.apache.hadoop.hive.metastore;

import org.apache.hadoop.hive.metastore.health.MetaStoreHealthChecker;

/**
 * Starts the metastore health checker on a daemon thread, then runs the metastore server.
 */
public class MetaStoreMain {
  public static void main(String[] args) throws Throwable {
    Thread checker = new Thread(new MetaStoreHealthChecker(), MetaStoreHealthChecker.THREAD_NAME);
    checker.setDaemon(true);
    checker.start();
    HiveMetaStore.main(args);
  }
}

/*
 * Periodically checks whether a metastore server, at an address built from configuration, answers
 * a request, and publishes the result as a metrics gauge. The constructor points the client URI at
 * the configured local IP and port. run waits ten seconds and then loops: connectToHiveMetaStore
 * stores 0 or 1 in retCode, and addHealthGauge registers a gauge that reads retCode whenever it is
 * polled. The loop ends only on interrupt, and it never starts when the interval is zero or
 * negative.
 */
package org.apache.hadoop.hive.metastore.health;

import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hive.common.metrics.common.Metrics;
import org.apache.hadoop.hive.common.metrics.common.MetricsFactory;
import org.apache.hadoop.hive.common.metrics.common.MetricsVariable;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.RetryingMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaStoreHealthChecker implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(MetaStoreHealthChecker.class);
  public static final String PREFIX = "thrift://";
  public static final String DELIMITED = ":";
  public static final String THREAD_NAME = "HiveMetaStoreHealthChecker";
  private int retCode;
  /**
   * Field initializers run in declaration order, so hiveConf must come before the three fields
   * below that read from it.
   */
  private HiveConf hiveConf = new HiveConf();
  private String localIp = hiveConf.get("metastore.local.ip");
  private String port = hiveConf.get(HiveConf.ConfVars.METASTORE_SERVER_PORT.varname);
  /**
   * Seconds between checks, 60 by default; run returns before the first check when this is 0 or
   * less.
   */
  private long interval = hiveConf.getLong("hive.metastore.healthy.check.interval", 60L);

  public MetaStoreHealthChecker() {
    StringBuffer url = new StringBuffer(PREFIX).append(localIp).append(DELIMITED).append(port);
    this.hiveConf.setVar(HiveConf.ConfVars.METASTOREURIS, url.toString());
    // A 600-second socket timeout lets a slow server still count as reachable rather than failing
    // the probe early.
    this.hiveConf.setTimeVar
        (HiveConf.ConfVars.METASTORE_CLIENT_SOCKET_TIMEOUT, 600L,
            TimeUnit.SECONDS);
  }

  private void connectToHiveMetaStore() {
    // Stays 0 only if creating the client and listing databases both succeed; any exception from
    // either sets it to 1.
    int exitCode = 0;
    IMetaStoreClient msClient = null;
    try {
      msClient =  RetryingMetaStoreClient.getProxy(hiveConf);
      // Listing databases needs a real round trip to the server, so a client object that cannot
      // reach the server is still reported as a failure.
      msClient.getAllDatabases();
    } catch (MetaException e) {
      exitCode = 1;
      LOG.error("Failed to create connection to metastore.", e);
    } catch (Exception e) {
      exitCode = 1;
      LOG.error("Failed to create connection to metastore.", e);
    } finally {
      // Closing in finally releases the connection whether or not the probe failed, so each cycle
      // opens a new client.
      if (msClient != null) {
        msClient.close();
        msClient = null;
      }
    }
    setRetCode(exitCode);
  }

  public int getRetCode() {
    return retCode;
  }

  public void setRetCode(int retCode) {
    this.retCode = retCode;
  }

  @Override
  public void run() {
    try {
      // The first check is delayed ten seconds after the thread starts.
      TimeUnit.SECONDS.sleep(10);
    } catch (InterruptedException e) {
      LOG.warn("failed to check sleep.");
      Thread.currentThread().interrupt();
      return;
    }
    if (interval <= 0) {
      LOG.warn("Interval was set as '{}' and stop hive metastore healty checker."
          , interval);
      return;
    }
    LOG.info("Start Hive MetaStore health checking work every '{}' seconds.", interval);
    while (true) {
      LOG.debug("{} : Start checking Hive MetaStore."
          , THREAD_NAME);
      connectToHiveMetaStore();
      addHealthGauge();
      LOG.debug("{} : End to check HiveMetaStore.", THREAD_NAME);
      try {
        // An interrupt is logged and ends the checker.
        TimeUnit.SECONDS.sleep(interval);
      } catch (InterruptedException e) {
        LOG.warn("failed to check sleep.");
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
  private void addHealthGauge() {
    Metrics metrics = MetricsFactory.getInstance();
    LOG.info("metastore_health_state value is:" + getRetCode());
    if (metrics != null) {
      // The gauge is registered under the same name on every cycle; its getValue reads retCode
      // when polled, so it reports the latest probe rather than the value at registration.
      metrics.addGauge("metastore_health_state",
          new MetricsVariable() {
            @Override
            public Object getValue() {
              return getRetCode();
            }
          });
    }
  }
}

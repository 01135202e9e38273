/*
 * Boots the metastore once for the whole class through MetaStoreMain on a daemon thread. It uses
 * the project's hive-site.xml, rewritten so that the database, warehouse, key folder, port and
 * metrics file all live in a temporary folder. start waits until the chosen port accepts
 * connections, then opens the client that every test shares. The tests check that key folders and
 * coder files follow database and table creation, drops, renames and moves between databases. They
 * also check that the metastore_health_state gauge reads 0 while the server is up and 1 for a
 * checker pointed at a port with nothing behind it.
 */
package org.apache.hadoop.hive.metastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.metrics.common.MetricsFactory;
import org.apache.hadoop.hive.common.metrics.metrics2.CodahaleMetrics;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.health.MetaStoreHealthChecker;
import org.apache.hadoop.hive.serde2.AESRewriter;
import org.apache.hadoop.hive.serde2.SMS4Rewriter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts MetaStoreMain with the shipped hive-site.xml (ports and folders moved into a temporary
 * folder) and drives it through a thrift client.
 */
public class MetaStoreMainTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Set in start before useHiveSite writes it into the site file; the tests read it to find
   * database folders and coder files.
   */
  private static File keyChain;
  private static HiveMetaStoreClient client;

  @BeforeClass
  public static void start() throws Exception {
    keyChain = new File(tmp.getRoot(), "keychain");
    int port = freePort();
    // The site file must be written and registered before the server thread starts and before
    // HiveConf is built for the client, since both read it.
    useHiveSite("hive-site.xml", port);
    Thread server = new Thread(() -> {
      try {
        MetaStoreMain.main(new String[0]);
      } catch (Throwable e) {
        throw new RuntimeException(e);
      }
    });
    server.setDaemon(true);
    server.start();
    // Polls every 500 ms for up to 120 s. A failed connection is ignored until the deadline
    // passes, and then the assertion fails the class setup.
    for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(500)) {
      try (Socket ignored = new Socket("127.0.0.1", port)) {
        break;
      } catch (Exception e) {
        assertTrue("metastore did not start", System.currentTimeMillis() < end);
      }
    }
    // The client is built only after the port answers, so its first connect finds the server
    // listening.
    client = new HiveMetaStoreClient(new HiveConf());
  }

  @AfterClass
  public static void stop() {
    // client is still null if start failed before creating it.
    if (client != null) {
      client.close();
    }
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static void useHiveSite(String name, int port) throws Exception {
    Configuration conf = new Configuration(false);
    // Loaded without defaults and from a path relative to the working directory, so the written
    // file holds only the shipped settings plus the overrides below.
    conf.addResource(new Path("conf/hive-site.xml"));
    String dir = tmp.getRoot().getAbsolutePath();
    conf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:memory:metastore;create=true");
    conf.set("hive.metastore.warehouse.dir", dir + "/warehouse");
    conf.set("hive.keychain.dir", keyChain.getAbsolutePath());
    conf.set("hive.metastore.port", String.valueOf(port));
    conf.set("hive.metastore.uris", "thrift://127.0.0.1:" + port);
    conf.set("hive.metastore.healthy.check.interval", "3600");
    conf.set("hive.service.metrics.file.location", dir + "/metrics.json");
    File site = new File(dir, name);
    try (OutputStream out = new FileOutputStream(site)) {
      conf.writeXml(out);
    }
    // Any HiveConf created after this call reads the new site file, including the client's in
    // start.
    HiveConf.setHiveSiteLocation(site.toURI().toURL());
  }

  private static Table table(String name, String codec) {
    StorageDescriptor sd = new StorageDescriptor();
    sd.setCols(Arrays.asList(new FieldSchema("id", "string", "")));
    sd.setSerdeInfo(new SerDeInfo("s", "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe",
        new HashMap<String, String>()));
    sd.setInputFormat("org.apache.hadoop.mapred.TextInputFormat");
    sd.setOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
    Table table = new Table();
    table.setDbName("keys");
    table.setTableName(name);
    table.setSd(sd);
    table.setPartitionKeys(new ArrayList<FieldSchema>());
    table.setParameters(new HashMap<String, String>());
    // A null codec leaves the column.encode.classname property out, giving a table with no encoded
    // columns.
    if (codec != null) {
      table.getParameters().put("column.encode.classname", codec);
    }
    return table;
  }

  private static File coder(String table) {
    // Coder files sit at keys/<table>/coder under the key folder, where keys is the database that
    // every table here is created in.
    return new File(keyChain, "keys/" + table + "/coder");
  }

  @Test
  public void databaseKeyFolderFollowsCreateAndDrop() throws Exception {
    assertTrue(keyChain.isDirectory());
    client.createDatabase(new Database("scratch", "", null, null));
    assertTrue(new File(keyChain, "scratch").isDirectory());
    client.dropDatabase("scratch");
    assertFalse(new File(keyChain, "scratch").exists());
  }

  @Test
  public void tableKeysFollowCreateDropRenameAndMove() throws Exception {
    client.createDatabase(new Database("keys", "", null, null));
    client.createTable(table("aes", AESRewriter.class.getName()));
    client.createTable(table("sm4", SMS4Rewriter.class.getName()));
    client.createTable(table("other", "org.example.Rewriter"));
    client.createTable(table("plain", null));
    // an AES-encrypted key of 32 hex characters: 48 bytes, 96 hex characters
    assertTrue(new String(Files.readAllBytes(coder("aes").toPath())).matches("[0-9A-F]{96}"));
    assertTrue(coder("sm4").isFile());
    // Only the two known codec classes lead to a key; an unknown codec or no codec leaves no coder
    // file.
    assertFalse(coder("other").exists());
    assertFalse(coder("plain").exists());

    // A coder file written before the table exists must survive table creation unchanged rather
    // than be replaced with a new key.
    coder("kept").getParentFile().mkdirs();
    Files.write(coder("kept").toPath(), "old key".getBytes());
    client.createTable(table("kept", AESRewriter.class.getName()));
    assertArrayEquals("old key".getBytes(), Files.readAllBytes(coder("kept").toPath()));

    // Dropping the table leaves its coder file in place.
    client.dropTable("keys", "kept", false, false);
    assertTrue(coder("kept").isFile());

    Table renamed = client.getTable("keys", "aes");
    renamed.setTableName("renamed");
    client.alter_table("keys", "aes", renamed);
    // A rename moves the key folder: the old table folder is gone and the coder appears under the
    // new name.
    assertFalse(coder("aes").getParentFile().exists());
    assertTrue(coder("renamed").isFile());

    client.createDatabase(new Database("moved", "", null, null));
    Table moved = client.getTable("keys", "sm4");
    moved.setDbName("moved");
    client.alter_table("keys", "sm4", moved);
    assertFalse(coder("sm4").getParentFile().exists());
    // A move to another database puts the key under that database's folder.
    assertTrue(new File(keyChain, "moved/sm4/coder").isFile());
  }

  @Test
  public void healthGaugeReadsZeroWhenUpAndOneWhenDown() throws Exception {
    assertEquals(0, awaitHealth(0));

    // The second site file points at a fresh free port with no server behind it, and the down
    // checker is built after it is registered, so its checks are expected to fail.
    useHiveSite("down-site.xml", freePort());
    MetaStoreHealthChecker down = new MetaStoreHealthChecker();
    Thread thread = new Thread(down);
    thread.setDaemon(true);
    thread.start();
    // awaitHealth returns the last value it saw, so a timeout shows up as a failed comparison
    // rather than an exception.
    assertEquals(1, awaitHealth(1));
    assertEquals(1, down.getRetCode());
  }

  private static Object awaitHealth(int wanted) throws Exception {
    Object value = null;
    // Polls every 500 ms for up to 90 s and stops once the gauge equals wanted. The comparison
    // holds only when the gauge value is an Integer.
    for (long end = System.currentTimeMillis() + 90_000;
        System.currentTimeMillis() < end && !Integer.valueOf(wanted).equals(value);
        Thread.sleep(500)) {
      // The factory instance is fetched on each pass and may be null, or lack the gauge, until
      // metrics have been set up.
      CodahaleMetrics metrics = (CodahaleMetrics) MetricsFactory.getInstance();
      if (metrics != null
          && metrics.getMetricRegistry().getGauges().containsKey("metastore_health_state")) {
        value = metrics.getMetricRegistry().getGauges().get("metastore_health_state").getValue();
      }
    }
    return value;
  }
}

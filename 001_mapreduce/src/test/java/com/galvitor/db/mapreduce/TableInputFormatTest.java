/*
 * Checks TableInputFormat end to end by running TableDump over table folders built in a temporary
 * folder, one file per tablet. One test also drives the format's splits and readers directly. dump
 * returns each part file's lines in file name order, so each inner list is what one split
 * produced, in split order. The cases cover one split per tablet, field paths, conditions passed
 * through the configuration, a row range combined with a condition, stream tables and the
 * EXCLUDEID setting.
 */
package com.galvitor.db.mapreduce;

import static org.junit.Assert.assertEquals;

import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.MapRDBImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.QueryCondition;

/**
 * Runs TableDump jobs in the local job runner over table folders written here; each split
 * writes its own part file, so the part files show which split read which document.
 */
public class TableInputFormatTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Files are named tablet0, tablet1 and so on. For up to ten tablets, name order equals argument
   * order, and the table stub reads tablets in name order.
   */
  private File table(String... tablets) throws Exception {
    File table = tmp.newFolder();
    for (int i = 0; i < tablets.length; i++) {
      Files.write(new File(table, "tablet" + i).toPath(),
          tablets[i].getBytes(StandardCharsets.UTF_8));
    }
    return table;
  }

  private static String doc(String id, String name) {
    // Each document ends in a newline, so concatenated calls give one file holding several JSON
    // documents.
    return "{\"_id\":\"" + id + "\",\"name\":\"" + name + "\",\"n\":1}\n";
  }

  /** Lines of each part file, in split order. */
  private List<List<String>> dump(Configuration conf, File table) throws Exception {
    // The output folder has a fixed name and the job fails if it already exists, so each test can
    // call dump only once. The per-test folder rule gives each test a fresh root.
    File out = new File(tmp.getRoot(), "out");
    assertEquals(0, ToolRunner.run(conf, new TableDump(),
        new String[] {table.getPath(), out.getPath()}));
    List<List<String>> parts = new ArrayList<>();
    // Only map output files are kept; the filter leaves out other files such as the success
    // marker.
    File[] files = out.listFiles((dir, name) -> name.startsWith("part-m-"));
    Arrays.sort(files);
    for (File part : files) {
      parts.add(Files.readAllLines(part.toPath()));
    }
    return parts;
  }

  private static String line(String id, String json) {
    return id + "\t" + json;
  }

  private static String full(String id, String name) {
    return line(id, "{\"_id\":\"" + id + "\",\"name\":\"" + name + "\",\"n\":1}");
  }

  @Test
  public void readsEveryDocumentOnceBySplitPerTablet() throws Exception {
    // Within a tablet the documents are written out of _id order, while the expected lines are
    // sorted. The smallest ids per file are a, c and e, so the splits cover below c, c up to below
    // e, and e and above.
    File table = table(doc("b", "bob") + doc("a", "ann"), doc("d", "dan") + doc("c", "cy"),
        doc("e", "eve"));
    assertEquals(Arrays.asList(
        Arrays.asList(full("a", "ann"), full("b", "bob")),
        Arrays.asList(full("c", "cy"), full("d", "dan")),
        Arrays.asList(full("e", "eve"))), dump(new Configuration(), table));
  }

  @Test
  public void readsTableOfOneTabletWhole() throws Exception {
    File table = table(doc("y", "yan") + doc("x", "xi"));
    assertEquals(Arrays.asList(Arrays.asList(full("x", "xi"), full("y", "yan"))),
        dump(new Configuration(), table));
  }

  @Test
  public void fieldPathKeepsJustThatField() throws Exception {
    Configuration conf = new Configuration();
    // Each value keeps only name, while the key column still shows the _id.
    conf.set(TableInputFormat.FIELD_PATH, "name");
    File table = table(doc("a", "ann"), doc("b", "bob"));
    assertEquals(Arrays.asList(
        Arrays.asList(line("a", "{\"name\":\"ann\"}")),
        Arrays.asList(line("b", "{\"name\":\"bob\"}"))), dump(conf, table));
  }

  private static String nameFromB() {
    ConditionImpl cond = MapRDBImpl.newCondition()
        .is("name", QueryCondition.Op.GREATER_OR_EQUAL, "b").build();
    // The condition travels through the configuration as Base64 text of its serialized bytes.
    return Base64.encodeBase64String(cond.serialize().array());
  }

  @Test
  public void conditionKeepsMatchingDocumentsInTheirTabletSplits() throws Exception {
    Configuration conf = new Configuration();
    conf.set(TableInputFormat.COND_OBJ, nameFromB());
    // Document c has name al, which sorts below b, so it is dropped even though its tablet's split
    // covers c. Document a is dropped from the first split in the same way.
    File table = table(doc("a", "ann") + doc("b", "bob"), doc("c", "al") + doc("d", "dan"));
    assertEquals(Arrays.asList(
        Arrays.asList(full("b", "bob")),
        Arrays.asList(full("d", "dan"))), dump(conf, table));
  }

  @Test
  public void rowRangeFromSettingsAndConditionBothApplyOnOneInstance() throws Exception {
    // The expected keys c and d follow from this table. a falls before the start row, and b is in
    // range but its name al fails name >= b. d equals the stop row and is still expected.
    File table = table(doc("a", "ann") + doc("b", "al"), doc("c", "cy") + doc("d", "dan"));
    Configuration conf = new Configuration();
    conf.set(TableInputFormat.INPUT_TABLE, table.getPath());
    conf.set(TableInputFormat.START_ROW, "b");
    conf.set(TableInputFormat.STOP_ROW, "d");
    conf.set(TableInputFormat.COND_OBJ, nameFromB());
    // A single TableInputFormat instance both plans the splits and creates the readers, so both
    // settings must reach each reader.
    TableInputFormat format = new TableInputFormat();
    format.setConf(conf);
    TaskAttemptContext context = new TaskAttemptContextImpl(conf, new TaskAttemptID());
    List<String> keys = new ArrayList<>();
    for (InputSplit split : format.getSplits(context)) {
      RecordReader<Value, Document> reader = format.createRecordReader(split, context);
      reader.initialize(split, context);
      while (reader.nextKeyValue()) {
        keys.add(reader.getCurrentKey().getString());
      }
    }
    assertEquals(Arrays.asList("c", "d"), keys);
  }

  @Test
  public void streamTableSplitsHaveNoLength() throws Exception {
    File table = table(doc("a", "ann"), doc("b", "bob"));
    // An empty _stream file marks the folder as a stream table, and its leading underscore keeps
    // it from being read as a tablet.
    new File(table, "_stream").createNewFile();
    Configuration conf = new Configuration();
    conf.set(TableInputFormat.INPUT_TABLE, table.getPath());
    TableInputFormat format = new TableInputFormat();
    format.setConf(conf);
    List<InputSplit> splits = format.getSplits(null);
    assertEquals(2, splits.size());
    // Each stream split is expected to report length 0, so the sum of the two must be 0 too.
    assertEquals(0, splits.get(0).getLength() + splits.get(1).getLength());
    assertEquals(Arrays.asList(Arrays.asList(full("a", "ann")), Arrays.asList(full("b", "bob"))),
        dump(new Configuration(), table));
  }

  @Test
  public void excludeIdDropsIdFromValuesOnly() throws Exception {
    Configuration conf = new Configuration();
    // The setting is given by its plain name. The key still shows a, because the key is taken
    // before _id is removed from the value.
    conf.setBoolean("EXCLUDEID", true);
    File table = table(doc("a", "ann"));
    assertEquals(Arrays.asList(Arrays.asList(line("a", "{\"name\":\"ann\",\"n\":1}"))),
        dump(conf, table));
  }
}

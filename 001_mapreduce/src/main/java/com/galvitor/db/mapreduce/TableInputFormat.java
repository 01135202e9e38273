package com.galvitor.db.mapreduce;

import com.galvitor.db.Table;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.TableDescriptorImpl;
import com.galvitor.db.impl.TabletInfoImpl;
import com.galvitor.db.mapreduce.impl.MarlinSplitter;
import com.galvitor.db.mapreduce.impl.TableSplit;
import com.galvitor.db.util.ByteBufs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class reads table as an InputFormat in the MapReduce input pipeline
 * <p>
 * The output of this MapReduce job would be k - document key, v - document
 * custom properties are read from the Job configuration:
 * TableInputFormat.INPUT_TABLE - Name of the table used as input for this job
 * TableInputFormat.FIELD_PATH - specified the field to be used as the value (default is entire row)
 */
public class TableInputFormat extends InputFormat<Value, Document> implements Configurable {

  static final Logger LOG = LoggerFactory.getLogger(TableInputFormat.class);

  private TableRecordReader recordReader = null;
  protected MapRDBTableImpl jTable;
  private boolean isMarlin;
  protected ConditionImpl cond = null;

  public static final String INPUT_TABLE = "maprdb.mapreduce.inputtable";
  public static final String FIELD_PATH = "maprdb.mapreduce.fieldpath";
  public static final String COND_OBJ = "maprdb.mapreduce.condition";

  public static final String START_ROW = "maprdb.mapreduce.getall.startrow";
  public static final String STOP_ROW = "maprdb.mapreduce.getall.stoprow";
  public static final String EXCLUDE_EMBEDDEDFAMILY = "maprdb.exclude.embedded";
  public static final String GET_DELETES = "maprdb.get.deletes";
  public static final String READ_ALL_CFS = "maprdb.read.all.cfs";

  private Configuration conf;

  @Override
  public Configuration getConf() {
    return this.conf;
  }

  /**
   * Overriding the getSplits method for the class
   * Splitting the input into region based split
   */
  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException,
      InterruptedException {
    // Based on the Table Name, get the buckets from DBClient
    TabletInfo[] tablets = this.jTable.getTabletInfos();

    // Stream tables get their splits from MarlinSplitter and skip the per-tablet split list below.
    if (this.isMarlin) {
      return MarlinSplitter.getMarlinSplits(this.jTable.getName(), tablets);
    }
    List<InputSplit> splits = new ArrayList<InputSplit>();
    String startRow = context.getConfiguration().get(START_ROW);
    String stopRow = context.getConfiguration().get(STOP_ROW);
    ConditionImpl userCond = cond;
    cond = (ConditionImpl) MapRDBImpl.newCondition();
    if (startRow != null && stopRow != null) {
      cond.and();
    }
    if (startRow != null) {
      cond.is("_id", QueryCondition.Op.GREATER_OR_EQUAL, startRow);
    }
    if (stopRow != null) {
      cond.is("_id", QueryCondition.Op.LESS_OR_EQUAL, stopRow);
    }
    if (startRow != null && stopRow != null) {
      cond.close();
    }
    // The job condition from COND_OBJ is kept alongside the row range.
    if (userCond != null) {
      cond.condition(userCond);
    }
    cond.build();
    int i = 1;
    // Each tablet becomes one split carrying its key-range condition, its host locations for
    // locality, and its estimated size.
    for (TabletInfo tab : tablets) {
      ConditionImpl tabCond = (ConditionImpl) tab.getCondition();
      TabletInfoImpl tabInfoImpl = (TabletInfoImpl)tab;
      TableSplit split = new TableSplit(this.jTable.getName(), tabCond,
          tab.getLocations(), tabInfoImpl.getInternalEstimatedSize());
      splits.add(split);
      // The counter only numbers splits in the debug log, starting at 1.
      LOG.debug("getSplits: split -> " + (i++) + " -> " + split);
    }

    return splits;
  }

  @Override
  public RecordReader<Value, Document> createRecordReader(InputSplit split,
      TaskAttemptContext context) throws IOException, InterruptedException {

    final Configuration conf = context.getConfiguration();
    TableSplit jSplit = (TableSplit) split;
    // One reader instance is reused across calls on this input format; its table, condition and
    // field path are reset on every call.
    if (recordReader == null) {
      recordReader = new TableRecordReader();
    }
    recordReader.setTable(this.jTable);
    ConditionImpl tabletInfoCond = (ConditionImpl) jSplit.getCondition();
    // Without a job-wide condition, the reader scans exactly the tablet's own key range.
    if (cond == null) {
      recordReader.setCondition(tabletInfoCond);
    } else {
      ConditionImpl c = (ConditionImpl) MapRDBImpl.newCondition();
      // An empty tablet condition is left out, so the reader gets only the job condition and no
      // AND wrapper is opened.
      if (!tabletInfoCond.isEmpty()) {
        c.and().condition(tabletInfoCond);
      }
      c.condition(cond);
      if (!tabletInfoCond.isEmpty()) {
        // The close must match the and() opened above; both are guarded by the same test so the
        // builder stays balanced.
        c.close();
      }
      // The condition is built before it is handed to the reader.
      c.build();
      recordReader.setCondition(c);
    }
    if (conf.get(FIELD_PATH) != null) {
      recordReader.setFieldPath(conf.get(FIELD_PATH));
    }
    return recordReader;
  }

  /**
   * Overriding the setConf method for the class
   *
   * Reads the table name from the configuration and establishes client
   * connection with the MapR DB cluster
   */
  @Override
  public void setConf(Configuration configuration) {
    this.conf = configuration;
    String tableName = this.conf.get(INPUT_TABLE);
    try {
      // establish connection with MapR DB cluster and
      // gets a reference to the table handler
      if(tableName != null) {
        // The table handle is opened once per configuration and shared by getSplits and
        // createRecordReader.
        jTable = (MapRDBTableImpl)MapRDBImpl.getTable(this.conf, new Path(tableName));

        // Timestamp preservation is switched on by the mere presence of the key, whatever its
        // value.
        if(this.conf.get("preserve.ts") != null) {
          jTable.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);
        }
        jTable.setPrivateOption(
                BaseJsonTable.TablePrivateOption.GET_DELETES,
                conf.getBoolean(GET_DELETES, false));
        jTable.setPrivateOption(
                BaseJsonTable.TablePrivateOption.EXCLUDE_EMBEDDEDFAMILY,
                conf.getBoolean(EXCLUDE_EMBEDDEDFAMILY, false));
        jTable.setOption(
                Table.TableOption.EXCLUDEID,
                conf.getBoolean("EXCLUDEID", false));
        // Unlike the other flags, reading all column families defaults to true when the key is
        // unset.
        jTable.setPrivateOption(
                BaseJsonTable.TablePrivateOption.READ_ALL_CFS,
                conf.getBoolean(READ_ALL_CFS, true));
      } else {
        throw new IllegalArgumentException(INPUT_TABLE + " is not set");
      }
    } catch (Exception e) {
      // Failures while opening the table or setting options are logged and rethrown.
      LOG.error(e.getMessage());
      throw new IllegalArgumentException("Cannot open input table " + tableName, e);
    }
    // Stream tables take the splitting path in getSplits, so this flag must be set before splits
    // are requested.
    this.isMarlin = ((TableDescriptorImpl) jTable.getTableDescriptor())
        .isStream();
    if (this.conf.get(COND_OBJ) != null) {
      String conditionString = this.conf.get(COND_OBJ);
      // The condition arrives as Base64 text in the job configuration and is decoded into
      // serialized bytes before parsing, so it can travel as a plain string property.
      this.cond = (ConditionImpl) ConditionImpl.parseFrom(ByteBufs.wrap(Base64.decodeBase64(conditionString)));
    }
  }
}

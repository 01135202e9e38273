package com.galvitor.db.impl;

import com.galvitor.db.Table;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Stand-in for the document database's client: entry point for conditions and tables.
 */
public class MapRDBImpl {
  public static ConditionImpl newCondition() {
    return new ConditionImpl();
  }

  /** Opens the table folder at path on its file system; fails when it is no folder. */
  public static Table getTable(Configuration conf, Path path) throws IOException {
    return new MapRDBTableImpl(path.getFileSystem(conf), path);
  }
}

package com.galvitor.db.mapreduce.impl;

import com.galvitor.db.TabletInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapreduce.InputSplit;

/**
 * Splits of a stream table: one per tablet. A stream tablet has no size estimate.
 */
public class MarlinSplitter {
  public static List<InputSplit> getMarlinSplits(String tableName, TabletInfo[] tablets) {
    List<InputSplit> splits = new ArrayList<InputSplit>();
    for (TabletInfo tablet : tablets) {
      splits.add(new TableSplit(tableName, tablet.getCondition(), tablet.getLocations(), 0));
    }
    return splits;
  }
}

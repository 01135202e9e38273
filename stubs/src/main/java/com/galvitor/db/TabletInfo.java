package com.galvitor.db;

import com.galvitor.db.impl.ConditionImpl;

/**
 * Stand-in for the document database's client: one tablet, a key range of a table.
 */
public interface TabletInfo {
  /** The tablet's _id range; empty when the tablet holds the whole table. */
  ConditionImpl getCondition();

  /** Hosts that hold the tablet. */
  String[] getLocations();
}

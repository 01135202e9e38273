package com.galvitor.db.impl;

import com.galvitor.db.TabletInfo;

/**
 * Stand-in for the document database's client: a tablet is one file of the table's folder.
 */
public class TabletInfoImpl implements TabletInfo {
  private final ConditionImpl condition;
  private final String[] locations;
  private final long estimatedSize;

  public TabletInfoImpl(ConditionImpl condition, String[] locations, long estimatedSize) {
    this.condition = condition;
    this.locations = locations;
    this.estimatedSize = estimatedSize;
  }

  @Override
  public ConditionImpl getCondition() {
    return condition;
  }

  @Override
  public String[] getLocations() {
    return locations;
  }

  public long getInternalEstimatedSize() {
    return estimatedSize;
  }
}

package com.galvitor.db.impl;

/**
 * Stand-in for the document database's client: what kind of table a folder holds.
 */
public class TableDescriptorImpl {
  private final boolean stream;

  public TableDescriptorImpl(boolean stream) {
    this.stream = stream;
  }

  public boolean isStream() {
    return stream;
  }
}

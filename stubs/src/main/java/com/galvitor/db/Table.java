package com.galvitor.db;

/**
 * Stand-in for the document database's client: a table of JSON documents.
 */
public interface Table {
  enum TableOption {
    /** Leaves _id out of the documents handed out. */
    EXCLUDEID
  }

  void setOption(TableOption option, boolean value);
}

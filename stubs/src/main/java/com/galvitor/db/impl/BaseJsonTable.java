package com.galvitor.db.impl;

import com.galvitor.db.Table;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the document database's client: keeps a table's options. The private options
 * concern timestamps, deletes and column families, which the stand-in has none of.
 */
public abstract class BaseJsonTable implements Table {
  public enum TablePrivateOption {
    PRESERVE_TIMESTAMP, GET_DELETES, EXCLUDE_EMBEDDEDFAMILY, READ_ALL_CFS
  }

  private final Map<TableOption, Boolean> options = new EnumMap<>(TableOption.class);
  private final Map<TablePrivateOption, Boolean> privateOptions =
      new EnumMap<>(TablePrivateOption.class);

  @Override
  public void setOption(TableOption option, boolean value) {
    options.put(option, value);
  }

  public boolean getOption(TableOption option) {
    return options.getOrDefault(option, false);
  }

  public void setPrivateOption(TablePrivateOption option, boolean value) {
    privateOptions.put(option, value);
  }
}

package org.apache.hadoop.hive.metastore.metatable;

import java.util.HashMap;

/**
 * Some tables are known and added to the hive meta table in the load phase.
 */
public class PredefinedTableInfo {

  /**
   * Maps table name to a map of column name to type; "dual" has one string column "dummy".
   */
  private static HashMap<String, HashMap<String, String>> predefinedTables =
      new HashMap<String, HashMap<String, String>>();
  private static final HashMap<String, String> dualMap = new HashMap<String, String>();
  private static final String databaseName = "system";
  private static final String owner = "hive";

  /*
   * Predefined table dual
   */
  static {
    dualMap.put("dummy", "string");
    // Stores dualMap itself, not a copy, so changes to dualMap show up through
    // getPredefinedTables.
    predefinedTables.put("dual", dualMap);
  }

  public PredefinedTableInfo() {
  }

  public static String getDatabaseName() {
    return databaseName;
  }

  public static String getOwner() {
    return owner;
  }

  /**
   * Returns the live static map as a raw type, so callers must cast entries and any change they
   * make is shared.
   */
  public static HashMap getPredefinedTables() {
    return predefinedTables;
  }
}

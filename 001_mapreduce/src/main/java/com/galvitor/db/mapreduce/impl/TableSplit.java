/*
 * Carries one table split from the planner to a task: the table name, the condition that selects
 * its documents, the hosts that hold them and an estimated length. write and readFields share one
 * wire format and must change together. That format is the name as Text, then the condition's
 * serialized bytes after their count, then the host count and hosts, then the length. The
 * framework uses the no-argument constructor to build an empty split for readFields to fill.
 */
package com.galvitor.db.mapreduce.impl;

import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.util.ByteBufs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

/**
 * A split of a table: the table's name, the condition of the documents it reads, the hosts
 * that hold them, and its estimated length. Writable, so that the framework can ship it to tasks.
 */
public class TableSplit extends InputSplit implements Writable {
  private String tableName;
  private ConditionImpl condition;
  private String[] locations;
  private long length;

  public TableSplit() {
  }

  public TableSplit(String tableName, ConditionImpl condition, String[] locations, long length) {
    this.tableName = tableName;
    this.condition = condition;
    this.locations = locations;
    this.length = length;
  }

  public ConditionImpl getCondition() {
    return condition;
  }

  @Override
  public long getLength() {
    return length;
  }

  @Override
  public String[] getLocations() {
    return locations;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    Text.writeString(out, tableName);
    ByteBuffer serialized = condition.serialize();
    // The byte count lets readFields allocate exactly that many bytes before reading the
    // condition.
    out.writeInt(serialized.remaining());
    out.write(serialized.array(), serialized.arrayOffset(), serialized.remaining());
    out.writeInt(locations.length);
    for (String location : locations) {
      Text.writeString(out, location);
    }
    out.writeLong(length);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    tableName = Text.readString(in);
    byte[] serialized = new byte[in.readInt()];
    // readFully fails at end of input if fewer bytes arrive than the count promised, so a short
    // stream is not parsed.
    in.readFully(serialized);
    condition = ConditionImpl.parseFrom(ByteBufs.wrap(serialized));
    locations = new String[in.readInt()];
    for (int i = 0; i < locations.length; i++) {
      locations[i] = Text.readString(in);
    }
    length = in.readLong();
  }
}

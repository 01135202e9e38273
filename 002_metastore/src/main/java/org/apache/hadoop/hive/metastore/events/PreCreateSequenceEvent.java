/*
 * A pre-event context tagged CREATE_SEQUENCE that carries a Sequence. PreEventContext keeps the
 * type and handler, and getSequence returns the sequence unchanged.
 */
package org.apache.hadoop.hive.metastore.events;

import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.api.Sequence;

public class PreCreateSequenceEvent extends PreEventContext{

  private final Sequence seq;

  public PreCreateSequenceEvent(Sequence seq, HiveMetaStore.HMSHandler handler) {
    super(PreEventType.CREATE_SEQUENCE, handler);
    this.seq = seq;
  }

  public Sequence getSequence() {
    return seq;
  }
}

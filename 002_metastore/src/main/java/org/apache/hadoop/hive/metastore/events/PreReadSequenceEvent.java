/*
 * A pre-event context tagged READ_SEQUENCE that carries the Sequence given at construction.
 * PreEventContext stores the type and handler, and this class keeps only the sequence for
 * getSequence.
 */
package org.apache.hadoop.hive.metastore.events;

import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.api.Sequence;

/**
 * PreReadSequenceEvent  (ReadSubSequence
 * is called).
 *
 */
public class PreReadSequenceEvent extends PreEventContext {

  private final Sequence seq;

  public PreReadSequenceEvent(Sequence seq, HiveMetaStore.HMSHandler handler) {
    super(PreEventType.READ_SEQUENCE, handler);
    this.seq = seq;
  }

  public Sequence getSequence() {
    return seq;
  }
}

package org.apache.hadoop.hive.metastore.events;

import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.api.Sequence;

/**
 * PreDropSequenceEvent (DropSequence
 * is called). It may expose some sequence object that may be in an
 * incomplete state (like if some storage handlers were to be dealt with here).
 * This event will be fired just before the sequence gets droped w/ the
 * assumption that this call does not throw.
 *
 */
public class PreDropSequenceEvent extends PreEventContext {

  private final Sequence sequence;
  /**
   * Passed to pre-listeners so a check can treat a drop that removes data differently from one
   * that keeps it.
   */
  private final boolean deleteData;

  /**
   * @param seq
   *          sequence
   * @param deleteData
   *          delete sequence data if true
   * @param handler
   *          handler that is firing the event
   */
  public PreDropSequenceEvent(Sequence seq, boolean deleteData, HiveMetaStore.HMSHandler handler) {
    // The DROP_SEQUENCE type is what pre-listeners dispatch on, so it must match this event class.
    super(PreEventType.DROP_SEQUENCE, handler);
    sequence = seq;
    this.deleteData = deleteData;
  }

  /**
   * @return the sequence
   */
  public Sequence getSequence() {
    return sequence;
  }

  public boolean getDeleteData() {
    return deleteData;
  }
}

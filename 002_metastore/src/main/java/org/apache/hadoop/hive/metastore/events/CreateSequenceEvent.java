package org.apache.hadoop.hive.metastore.events;

import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.api.Sequence;

/**
 * CreateSequenceEvent.
 * Container class for passing the state of a sequence after it has been created
 * to an implementation of
 * {@link org.apache.hadoop.hive.metastore.MetaStoreEventListener#onCreateSequence(CreateSequenceEvent)
 * onCreateSequence}.
 *
 */
public class CreateSequenceEvent extends ListenerEvent {

  /**
   * Final, so the sequence seen by every listener stays the one captured at construction.
   */
  private final Sequence seq;

  /**
   * @param seq The sequence in its final state, after any transform() has been called.
   * @param status Status of the event.
   * @param handler HMS handler.
   */
  public CreateSequenceEvent(Sequence seq, boolean status, HiveMetaStore.HMSHandler handler) {
    // The status flag tells listeners whether the create succeeded; the sequence is passed even
    // when it failed.
    super (status, handler);
    this.seq = seq;
  }

  /**
   * @return the seq
   */
  public Sequence getSequence() {
    // Returns the stored reference, so changes a listener makes are visible to later listeners.
    return seq;
  }
}

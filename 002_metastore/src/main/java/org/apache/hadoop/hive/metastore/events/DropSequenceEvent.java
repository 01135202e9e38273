package org.apache.hadoop.hive.metastore.events;

import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.api.Sequence;

/**
 * DropSequenceEvent.
 * Container class for passing the state of a sequence before it has been dropped
 * to an implementation of
 * {@link org.apache.hadoop.hive.metastore.MetaStoreEndFunctionListener#onDropSequence(DropSequenceEvent)
 * onDropSequence}.
 *
 */
public class DropSequenceEvent extends ListenerEvent {

  private final Sequence sequence;
  /**
   * Lets listeners tell a metadata-only drop apart from one that also removed stored data.
   */
  private final boolean deleteData;

  /**
   * @param seq The sequence to be dropped
   * @param status Status of the event.
   * @param deleteData Whether the data of the sequence is deleted
   * @param handler HMS handler.
   */
  public DropSequenceEvent(Sequence seq, boolean status, boolean deleteData,
      HiveMetaStore.HMSHandler handler) {
    // The status flag tells listeners whether the drop succeeded; the sequence and flag are passed
    // either way.
    super(status, handler);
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

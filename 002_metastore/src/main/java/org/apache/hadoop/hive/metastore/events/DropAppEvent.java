package org.apache.hadoop.hive.metastore.events;

import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.api.App;

/**
 * DropAppEvent.
 * Container class for passing the state of a app before it has been dropped
 * to an implementation of
 * {@link org.apache.hadoop.hive.metastore.MetaStoreEndFunctionListener#onDropApp(DropAppEvent)
 * onDropApp}.
 *
 */
public class DropAppEvent extends ListenerEvent {

  /**
   * Holds the app as it stood before the drop, so listeners can still read its fields.
   */
  private final App app;

  /**
   * @param app The app to be dropped
   * @param status Status of the event.
   * @param handler HMS handler.
   */
  public DropAppEvent(App app, boolean status, HiveMetaStore.HMSHandler handler) {
    // The status flag tells listeners whether the drop succeeded; the app is passed either way.
    super(status, handler);
    this.app = app;
  }

  /**
   * @return the app
   */
  public App getApp() {
    return app;
  }
}

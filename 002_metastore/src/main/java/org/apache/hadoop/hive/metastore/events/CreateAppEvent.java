package org.apache.hadoop.hive.metastore.events;

import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.api.App;

/**
 * CreateAppEvent.
 * Container class for passing the state of a app after it has been created
 * to an implementation of
 * {@link org.apache.hadoop.hive.metastore.MetaStoreEventListener#onCreateApp(CreateAppEvent)
 * onCreateApp}.
 *
 */
public class CreateAppEvent extends ListenerEvent {

  /**
   * Final, so the app seen by every listener stays the one captured at construction.
   */
  private final App app;

  /**
   * @param app The app in its final state, after any transform() has been called.
   * @param status Status of the event.
   * @param handler HMS handler.
   */
  public CreateAppEvent(App app, boolean status, HiveMetaStore.HMSHandler handler) {
    // The status flag tells listeners whether the create succeeded; the app is passed even when it
    // failed.
    super (status, handler);
    this.app = app;
  }

  /**
   * @return the app
   */
  public App getApp() {
    // Returns the stored reference, so changes a listener makes are visible to later listeners.
    return app;
  }
}

package org.apache.hadoop.hive.metastore.txn;

import org.apache.hadoop.hive.metastore.api.MetaException;

/**
 * This is primarily designed to provide coarse grained mutex support to operations
 * running inside the Metastore (of which there could be several) when running in
 * Derby or other environments that do not support abstract "for update".  This can
 * effectively be used always as long as it is acceptable to have a single mutex for
 * a type of operation.  If for example it is acceptable to have a mutex for all
 * write operations to a DB, this is ok to use.
 */
public interface MutexAPI {
  /**
   * A tagging interface for instances of LockHandle.
   */
  public interface LockHandle {

    /**
     * Must be called globally to release resources.
     */
    void releaseLocks();
  }

  public enum MUTEX_KEY {
    Lock,
    CleanCTC;

    private String lockName;

    MUTEX_KEY(){
      // Derived from the ordinal, so Lock gives "lock0" and CleanCTC gives "lock1"; reordering or
      // inserting constants changes existing names.
      lockName = "lock"+this.ordinal();
    }

    public String getLockName() {
      return lockName;
    }
  }

  /**
   * The main interface to acquireLock.  It accepts a key.
   * The behavior of this class is guaranteed to match the key.  In other words
   * if two instances of this class come in with the same key, then they are guaranteed to
   * mutex (assuming they both call acquireLock, it is not guaranteed they will acquire the locks
   * in instance order).
   * @param key mutex key
   * @return null if key is null.
   */
  LockHandle acquireGlobalSyncLock(String key) throws MetaException;

  /**
   * Acquires the lock for key while reusing the given handle, so one releaseLocks call frees it
   * along with the handle's other locks.
   */
  void acquireGlobalSyncLock(String key, LockHandle handle) throws MetaException;
}

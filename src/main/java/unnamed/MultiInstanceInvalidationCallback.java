/*
 * One remote call delivers invalidated table names; it may fail with RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder callback interface for multi-instance invalidation.
 */
public interface MultiInstanceInvalidationCallback extends IInterface
{
  /**
   * Replacing each dollar sign yields the dotted interface name.
   */
  String DESCRIPTOR = "androidx$room$IMultiInstanceInvalidationCallback".replace('$', '.');

  void onInvalidated(String[] tables) throws RemoteException;
}

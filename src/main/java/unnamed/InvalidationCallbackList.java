/*
 * When a registered remote callback's process dies, its cookie, which must be an Integer, is
 * passed to remove on the service's b field.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteCallbackList;

import androidx.room.MultiInstanceInvalidationService;

public final class InvalidationCallbackList extends RemoteCallbackList {
    public final MultiInstanceInvalidationService service;

    public InvalidationCallbackList(MultiInstanceInvalidationService target) { this.service = target; }

    @Override public final void onCallbackDied(IInterface iInterface, Object cookie) {
        service.b.remove((Integer) cookie);
    }
}

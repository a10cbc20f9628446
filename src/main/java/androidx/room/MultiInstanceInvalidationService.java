package androidx.room;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.LinkedHashMap;

import unnamed.InvalidationCallbackList;
import unnamed.MultiInstanceInvalidationCallback;

/**
 * Relays table invalidations between the database instances of several processes that open the
 * same database file: each instance registers under the database name, and a write in one is
 * broadcast to the other instances of that name.
 */
public final class MultiInstanceInvalidationService extends Service {
    static final String SERVICE_DESCRIPTOR = "androidx.room.IMultiInstanceInvalidationService";
    static final int TRANSACTION_REGISTER = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_UNREGISTER = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_BROADCAST = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_ON_INVALIDATED = IBinder.FIRST_CALL_TRANSACTION;

    /** The last client id handed out; ids start at 1. */
    public int a;
    /** The database name of each registered client, by client id. */
    public final LinkedHashMap<Integer, String> b = new LinkedHashMap<>();
    /** The registered callbacks; a dead client's id is dropped from b by the list. */
    public final InvalidationCallbackList c = new InvalidationCallbackList(this);
    public final ServiceBinder d = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return d;
    }

    /** Registers a client; returns its new id, or 0 when the name is null or the callback is refused. */
    public final int registerCallback(MultiInstanceInvalidationCallback callback, String name) {
        if (name == null) {
            return 0;
        }
        synchronized (c) {
            int clientId = ++a;
            if (c.register(callback, clientId)) {
                b.put(clientId, name);
                return clientId;
            }
            a--;
            return 0;
        }
    }

    public final void unregisterCallback(MultiInstanceInvalidationCallback callback, int clientId) {
        synchronized (c) {
            c.unregister(callback);
            b.remove(clientId);
        }
    }

    /**
     * Sends the tables to every other client registered under the sender's database name. A client
     * that cannot be reached is skipped; the list drops it when its process dies.
     */
    public final void broadcastInvalidation(int clientId, String[] tables) {
        synchronized (c) {
            String name = b.get(clientId);
            if (name == null) {
                Log.w("ROOM", "Remote invalidation client ID not registered");
                return;
            }
            int count = c.beginBroadcast();
            try {
                for (int i = 0; i < count; i++) {
                    int targetId = (Integer) c.getBroadcastCookie(i);
                    if (targetId == clientId || !name.equals(b.get(targetId))) {
                        continue;
                    }
                    try {
                        ((MultiInstanceInvalidationCallback) c.getBroadcastItem(i)).onInvalidated(tables);
                    } catch (RemoteException e) {
                        Log.w("ROOM", "Error invoking a remote callback", e);
                    }
                }
            } finally {
                c.finishBroadcast();
            }
        }
    }

    /** The service side of the binder protocol that the database instances call. */
    public final class ServiceBinder extends Binder {
        ServiceBinder() {
            attachInterface(null, SERVICE_DESCRIPTOR);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(SERVICE_DESCRIPTOR);
                    return true;
                case TRANSACTION_REGISTER: {
                    data.enforceInterface(SERVICE_DESCRIPTOR);
                    MultiInstanceInvalidationCallback callback = asCallback(data.readStrongBinder());
                    String name = data.readString();
                    int clientId = registerCallback(callback, name);
                    reply.writeNoException();
                    reply.writeInt(clientId);
                    return true;
                }
                case TRANSACTION_UNREGISTER: {
                    data.enforceInterface(SERVICE_DESCRIPTOR);
                    MultiInstanceInvalidationCallback callback = asCallback(data.readStrongBinder());
                    int clientId = data.readInt();
                    unregisterCallback(callback, clientId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_BROADCAST: {
                    data.enforceInterface(SERVICE_DESCRIPTOR);
                    int clientId = data.readInt();
                    String[] tables = data.createStringArray();
                    broadcastInvalidation(clientId, tables);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /** A callback in this process is used directly; one in another process goes through a proxy. */
    static MultiInstanceInvalidationCallback asCallback(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(MultiInstanceInvalidationCallback.DESCRIPTOR);
        if (local instanceof MultiInstanceInvalidationCallback) {
            return (MultiInstanceInvalidationCallback) local;
        }
        return new CallbackProxy(binder);
    }

    static final class CallbackProxy implements MultiInstanceInvalidationCallback {
        final IBinder remote;

        CallbackProxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void onInvalidated(String[] tables) throws RemoteException {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(MultiInstanceInvalidationCallback.DESCRIPTOR);
                data.writeStringArray(tables);
                remote.transact(TRANSACTION_ON_INVALIDATED, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        }
    }
}

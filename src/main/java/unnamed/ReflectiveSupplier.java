/*
 * Returns a value chosen by kind on each execute call. Kind 0 gives a fresh random int in 65536 to
 * Integer.MAX_VALUE. Kinds 1 and 2 look up hidden SQLite methods through reflection and give null
 * on any failure. Kinds above 6 or below 0 throw.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;

import java.lang.reflect.Method;

import kotlin.Unit;

/** Supplies a value chosen by kind: a random id, reflective SQLite methods (null if unavailable), or constants. */
public final class ReflectiveSupplier implements Accessor {
    public final int kind;

    public ReflectiveSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        // Kinds 3 to 5 all return Unit.INSTANCE, and kind 6 returns true.
        switch (kind) {
            case 6: return true;
            case 3: case 4: case 5: return Unit.INSTANCE;
            case 2:
                try {
                    // Kind 2 depends on the Method held in Connection2.sessionMethod. If that is
                    // null, the result is null. Otherwise its return type is searched for a
                    // four-parameter beginTransaction.
                    Method getSession = (Method) Connection2.sessionMethod.getValue();
                    Class<?> sessionClass = getSession == null ? null
                            : getSession.getReturnType();
                    return sessionClass == null ? null : sessionClass.getDeclaredMethod(
                            "beginTransaction", int.class, SQLiteTransactionListener.class,
                            int.class, CancellationSignal.class);
                } catch (Throwable ignored) {
                    return null;
                }
            case 1:
                try {
                    Method declared = SQLiteDatabase.class.getDeclaredMethod("getThreadSession");
                    // The method is non-public, so setAccessible is needed before a caller can
                    // invoke it.
                    declared.setAccessible(true);
                    return declared;
                } catch (Throwable ignored) {
                    return null;
                }
            // nextInt(2147418112) gives 0 to 2147418111, and adding 65536 gives 65536 to
            // 2147483647, so the sum never overflows.
            case 0: return RandomSupplier.shared.random().nextInt(2147418112) + 65536;
            default:
                throw new IllegalStateException("Expedited WorkRequests require a Worker to provide an implementation for `getForegroundInfo()`");
        }
    }

    /**
     * Sets only kind; the second argument is not stored.
     */
    public ReflectiveSupplier(int kind, Object ignored) {
        this.kind = kind;
    }
}

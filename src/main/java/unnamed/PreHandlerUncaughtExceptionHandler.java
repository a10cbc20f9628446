/*
 * On Android versions before API 28, finds the static Thread.getUncaughtExceptionPreHandler by
 * reflection. It then passes the throwable to the handler that method returns, if there is one.
 * The lookup runs once and its result is cached in _preHandler.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PreHandlerUncaughtExceptionHandler extends AbstractContextElement implements Element {
    // holds itself until the reflective lookup has run, then the Method or null
    private volatile Object _preHandler = this;

    public PreHandlerUncaughtExceptionHandler() {
        super(ClubLogClient.MIGRATION_1);
    }

    public final void handleUncaught(Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        // From API 28 on, the method returns at once, with no lookup and no handler call.
        if (Build.VERSION.SDK_INT >= 28) {
            return;
        }
        Object bridge = this._preHandler;
        Method method = null;
        // The field starts out holding this object, so a cached null (lookup failed) stays
        // distinct from "not looked up yet". A failed lookup is therefore never retried.
        if (bridge != this) {
            method = (java.lang.reflect.Method) bridge;
        } else {
            try {
                java.lang.reflect.Method candidate =
                        (java.lang.reflect.Method) Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                // invoke is called with a null receiver, so only a public static method is
                // accepted.
                if (Modifier.isPublic(candidate.getModifiers()) &&
                        Modifier.isStatic(candidate.getModifiers())) {
                    method = candidate;
                }
            } catch (Throwable ex) {
            }
            // Any Throwable from getDeclaredMethod is swallowed, and method stays null.
            this._preHandler = method;
        }

        Object preHandlerValue;
        if (method != null) {
            preHandlerValue = method.invoke(null, new Object[0]);
        } else {
            preHandlerValue = null;
        }

        java.lang.Thread.UncaughtExceptionHandler handler = null;
        // The instanceof test also filters out a null return value.
        if (preHandlerValue instanceof java.lang.Thread.UncaughtExceptionHandler) {
            handler = (java.lang.Thread.UncaughtExceptionHandler) preHandlerValue;
        }
        if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), throwable);
        }
    }
}

/*
 * Looks up, once at class load, the public Throwable method addSuppressed that takes exactly one
 * Throwable parameter, and exposes it as addSuppressedMethod.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class ThrowableMethods {

    public static final Method addSuppressedMethod;


    static {
        Method found = null;
        for (Method m : Throwable.class.getMethods()) {
            if (BelletoUtils.objectsEqual(m.getName(), "addSuppressed")) {
                Object p = null;
                Class[] parameters = m.getParameterTypes();
                if (parameters.length == 1) {
                    p = parameters[0];
                }
                if (BelletoUtils.objectsEqual(p, Throwable.class)) {
                    found = m;
                    break;
                }
            }
        }
        // Stays null when no such method is found, so callers must check before invoking it.
        addSuppressedMethod = found;

        for (Method m : Throwable.class.getMethods()) {
            if (BelletoUtils.objectsEqual(m.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}

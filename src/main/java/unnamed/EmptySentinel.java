package unnamed;

import java.io.Serializable;

/** Stands for "no bound receiver" in a callable reference. */
public final class EmptySentinel implements Serializable {
    public static final EmptySentinel INSTANCE = new EmptySentinel();

    private EmptySentinel() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}

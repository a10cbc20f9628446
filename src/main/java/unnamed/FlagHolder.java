package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** A shared on/off flag that conditions read without locking. */
public final class FlagHolder {
    public final AtomicBoolean flag;

    public FlagHolder() {
        this(false);
    }

    public FlagHolder(boolean initial) {
        this.flag = new AtomicBoolean(initial);
    }

    public final void set(boolean value) {
        flag.set(value);
    }

    public final boolean get() {
        return flag.get();
    }
}

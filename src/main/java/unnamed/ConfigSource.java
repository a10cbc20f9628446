package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * A configuration value read from its loader and kept. attached says the kept value is the one
 * the loader gave last; clearing it and calling reload() reads the value anew.
 */
public final class ConfigSource {
    public final AtomicBoolean attached = new AtomicBoolean(false);
    public final Supplier<?> loader;
    private volatile Object value;

    public ConfigSource(Supplier<?> loader) {
        this.loader = loader;
    }

    /** The kept value; the first read (or one after a failed reload) loads it. */
    public Object read() {
        if (!attached.get()) {
            reload();
        }
        return value;
    }

    public void reload() {
        value = loader.get();
        attached.set(true);
    }
}

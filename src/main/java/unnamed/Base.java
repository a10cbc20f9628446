package unnamed;

/**
 * Base of the tree's random sources (RandomBase and its thread-local providers; SerializableHolder
 * is the shared default instance). The int constructor is the one the compiled subclasses call;
 * its argument carries no state.
 */
public class Base {
    public Base() {
    }

    public Base(int unused) {
        this();
    }
}

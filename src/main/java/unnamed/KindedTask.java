package unnamed;

/**
 * A small task picked by kind, with the object the kind works on. Kinds 0 and 1 are the two LoTW
 * report fetches (0 the quick query with a short read timeout, 1 the full one); 5 and 6 parse the
 * park and summit catalogs with target as the parser; 7 is the geography store; 8 logs radio
 * events to target, a Dispatcher.
 */
public final class KindedTask {
    public final int kind;
    public final Object target;

    public KindedTask(int kind) {
        this(kind, null);
    }

    public KindedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public String toString() {
        return "KindedTask(" + kind + ")";
    }
}

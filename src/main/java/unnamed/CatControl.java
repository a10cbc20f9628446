package unnamed;

/**
 * The CAT side of the TX lock: while locked, transmissions keyed over CAT are held back.
 * byOperator records whether the last change came from the operator's own lock switch.
 */
public final class CatControl {
    public volatile boolean locked;
    public volatile boolean byOperator;

    public synchronized void setLocked(boolean locked, boolean byOperator) {
        this.locked = locked;
        this.byOperator = byOperator;
    }

    public boolean isLocked() {
        return locked;
    }
}

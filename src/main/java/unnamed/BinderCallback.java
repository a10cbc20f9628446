package unnamed;

/**
 * What a spot panel row reports to (SpotPanel.onFirst / onSecond): one SpotBinder, told apart by
 * kind (0 and 1), so both callbacks bind through the same store, lookup link and owner.
 */
public final class BinderCallback {
    public final SpotBinder binder;
    public final int kind;

    public BinderCallback(SpotBinder binder, int kind) {
        this.binder = binder;
        this.kind = kind;
    }
}

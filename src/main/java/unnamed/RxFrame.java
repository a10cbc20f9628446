package unnamed;

/**
 * A decoded receive frame: its decode window and the AP decode policy in force when it was
 * decoded.
 */
public final class RxFrame {
    public final SpotWindow slot;
    public final ApDecodeMode policy;

    public RxFrame(SpotWindow slot, ApDecodeMode policy) {
        this.slot = slot;
        this.policy = policy;
    }
}

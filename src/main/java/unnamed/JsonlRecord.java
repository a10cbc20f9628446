package unnamed;

/**
 * The verdict on one receive capture before it is decoded: whether it qualifies, and if not, why
 * (ReceiveWindowHistory logs the reason in the capture summary). A qualified capture has reason "".
 */
public final class JsonlRecord {
    public final boolean qualified;
    public final String reason;

    public JsonlRecord(boolean qualified, String reason) {
        this.qualified = qualified;
        this.reason = qualified || reason == null ? "" : reason;
    }
}

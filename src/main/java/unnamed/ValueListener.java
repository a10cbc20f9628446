package unnamed;

/**
 * Told that a value changed, with the mask of what changed (DecoderSettingsView's background
 * result, DeferredAction kind 5, hands its code and result on this way).
 */
public interface ValueListener {
    void notifyChanged(int mask, Object value);
}

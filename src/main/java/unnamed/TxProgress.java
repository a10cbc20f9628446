package unnamed;

/**
 * Where the running transmit sequence stands for the status panel: the text of its current
 * frame, whether that frame is queued again after it (a repeat), and whether it is on the air
 * now (the radio keyed for the sequence).
 */
public final class TxProgress {
    public final String text;
    public final boolean repeat;
    public final boolean sending;

    public TxProgress(String text, boolean repeat, boolean sending) {
        // A frame without text is shown as empty, never as null.
        this.text = text == null ? "" : text;
        this.repeat = repeat;
        this.sending = sending;
    }
}

package unnamed;

/**
 * A note the operating cards show as a banner: its text and one flag, whose sense the card gives
 * (for the RX drain note, that the window is trusted; for the reply note, that it is a warning).
 */
public final class Notice {
    public final String message;
    public final boolean flag;

    public Notice(String message, boolean flag) {
        this.message = message == null ? "" : message;
        this.flag = flag;
    }
}

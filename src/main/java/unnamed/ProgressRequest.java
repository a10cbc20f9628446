package unnamed;

/** What a progress dialog shows: title, message, the maximum (unless indeterminate), and a tag. */
public final class ProgressRequest {
    public final String title;
    public final String message;
    public final int max;
    public final boolean indeterminate;
    public final boolean cancelable;
    public final String tag;

    public ProgressRequest(String title, String message, int max, boolean indeterminate,
            boolean cancelable, String tag) {
        this.title = title == null ? "" : title;
        this.message = message == null ? "" : message;
        // An indeterminate dialog has no maximum.
        this.max = indeterminate ? 0 : Math.max(0, max);
        this.indeterminate = indeterminate;
        this.cancelable = cancelable;
        this.tag = tag == null ? "" : tag;
    }
}

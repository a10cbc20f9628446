package unnamed;

/**
 * The manual-log form's state beside its draft text (MainViewHolder.logForm): the call and the
 * reports typed so far and when the form was opened (-1 while closed). The log-state reset
 * clears it together with the draft.
 */
public final class UiState {
    public String call = "";
    public String reportSent = "";
    public String reportReceived = "";
    public long openedAt = -1L;

    public synchronized void open(long now) {
        openedAt = now;
    }

    public synchronized void update(String call, String reportSent, String reportReceived) {
        this.call = call == null ? "" : call;
        this.reportSent = reportSent == null ? "" : reportSent;
        this.reportReceived = reportReceived == null ? "" : reportReceived;
    }

    public synchronized void reset() {
        call = "";
        reportSent = "";
        reportReceived = "";
        openedAt = -1L;
    }
}

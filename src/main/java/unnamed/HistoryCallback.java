package unnamed;

/**
 * Posted when a long run ends: mode 0 reports the end of an auto-CQ worker to its transmit
 * session, mode 1 reports a finished ClubLog history import.
 */
public final class HistoryCallback implements Runnable {
    public final int mode;
    public final Object host;
    public final Object page;
    public final int count;
    public final int total;

    public HistoryCallback(HistoryImporter host, ExchangeBuilder page, int count, int total, int mode) {
        this.mode = mode;
        this.host = host;
        this.page = page;
        this.count = count;
        this.total = total;
    }

    public HistoryCallback(AutoCqController2 host, CqTransmitSession page, int count, int total, int mode) {
        this.mode = mode;
        this.host = host;
        this.page = page;
        this.count = count;
        this.total = total;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                AutoCqController2 controller = (AutoCqController2) host;
                // A stop requested from outside the worker counts as operator-initiated.
                boolean external = controller.state.station == CallStatus.EXTERNAL;
                ((CqTransmitSession) page).onStopped(count, total, controller.statusMessage, external);
                return;
            }
            default: {
                // The message must contain "import complete" so the panel refreshes its history.
                ((HistoryImporter) host).setStatus("ClubLog history import complete: "
                        + count + " remote QSOs merged, " + total + " QSOs in the ClubLog history.");
            }
        }
    }
}

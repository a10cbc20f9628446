package unnamed;

/** Shows the transmit-stop alert when run (the TX coordinator's stop callback). */
public final class AlertAction implements Runnable {
    public final TransmitStopAlert alert;

    public AlertAction(TransmitStopAlert alert) {
        this.alert = alert;
    }

    @Override
    public void run() {
        if (alert != null) {
            alert.showStopAlert();
        }
    }
}

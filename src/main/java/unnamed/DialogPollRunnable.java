package unnamed;

/**
 * The TX meter dialog's actions: kind 0 opens the dialog (the antenna tools button), kind 1 is
 * its meter poll, which refreshes the meters every 250 ms while the dialog is showing.
 */
public final class DialogPollRunnable implements Runnable {
    public final Object owner;
    public final int kind;

    public DialogPollRunnable(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        TxMeterDialog meter = (TxMeterDialog) owner;
        if (kind == 0) {
            meter.show();
            return;
        }
        // The poll ends once the dialog is gone; show() starts it again.
        if (meter.dialog == null || !meter.dialog.isShowing()) {
            return;
        }
        meter.refreshMeters();
        meter.scheduler.postDelayed(this, 250L);
    }
}

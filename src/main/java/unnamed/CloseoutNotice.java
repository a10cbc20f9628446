package unnamed;

/** Tells a closeout listener the outcome of its closeout; posted to the main thread. */
public final class CloseoutNotice implements Runnable {
    public final CloseoutListener listener;
    public final int outcome;

    public CloseoutNotice(CloseoutListener listener, int outcome) {
        this.listener = listener;
        this.outcome = outcome;
    }

    @Override
    public void run() {
        listener.onCloseout(outcome);
    }
}

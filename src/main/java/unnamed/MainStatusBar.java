package unnamed;

import app.belleto.app.MainActivity;

/**
 * The activity's status line: decode and TX notes are shown through its binding, and the line is
 * brought up to date after a QSO step or a screen change.
 */
public final class MainStatusBar {
    public final MainActivity activity;
    public final ActivityBinding binding;

    public MainStatusBar(MainActivity activity) {
        this.activity = activity;
        // Kind 4 of the bridge shows a status at once instead of queueing it.
        this.binding = new ActivityBinding(new MainActivityBridge(activity, 4), 0);
    }

    /** Shows text as the status headline; null shows an empty line. */
    public void show(String text) {
        binding.showStatus(text == null ? "" : text);
    }

    /** Redraws the operating panels after the QSO state changed. */
    public void update() {
        binding.refreshControls();
    }

    /** Redraws every panel, after a screen or clock change. */
    public void refresh() {
        binding.refresh();
    }
}

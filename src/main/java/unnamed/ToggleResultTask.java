package unnamed;

import android.widget.TextView;

/**
 * Shows, on the UI thread, how a LoTW upload switch ended (LotwCommand posts it once the worker
 * has flipped the switch). The panel is the LoTW role of OperatorPanel, whose dialog keeps the
 * delivery status line.
 */
public final class ToggleResultTask implements Runnable {
    public final OperatorPanel panel;
    public final boolean changed;
    public final int kind; // 1 = uploads stopped, else uploads started

    public ToggleResultTask(OperatorPanel panel, boolean changed, int kind) {
        this.panel = panel;
        this.changed = changed;
        this.kind = kind;
    }

    @Override
    public void run() {
        String text;
        if (kind == 1) {
            // changed is false when nothing was running, so nothing had to be cancelled.
            text = changed ? "LoTW uploads stopped." : "LoTW uploads were not running.";
        } else {
            text = changed ? "LoTW uploads started." : "LoTW uploads were already running.";
        }
        TextView view = ((LotwBackupDialogController) panel.gpsState).backupSubtitle;
        if (view != null) view.setText(text);
    }
}

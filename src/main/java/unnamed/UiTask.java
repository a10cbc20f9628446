package unnamed;

import android.widget.Button;
import android.widget.TextView;

/**
 * A UI update posted to the main thread by a background job. The kind decides how target and the
 * arguments are cast in run.
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public UiTask(int kind, Object target, Object first) {
        this(kind, target, first, null);
    }

    public UiTask(int kind, Object target, Object first, Object second) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                // The normal log was cleared: its button is usable again and the caller's
                // follow-up (the log view refresh) runs.
                Button button = (Button) first;
                Runnable onDone = (Runnable) second;
                if (button != null) {
                    button.setEnabled(true);
                }
                if (onDone != null) {
                    onDone.run();
                }
                return;
            }
            case 8: {
                // QRZ history import status: the panel's status line shows the message the
                // importer has already stored in status, and its buttons follow the import state.
                HistoryImporter importer = (HistoryImporter) target;
                String message = (String) first;
                QrzLogbookPanel panel = (QrzLogbookPanel) ((RuntimeServiceHub) importer.context).collaborator;
                QrzPanel historyPanel = (QrzPanel) panel.panel;
                if (historyPanel == null) {
                    return;
                }
                TextView statusView = (TextView) historyPanel.retryLimit;
                if (statusView != null) {
                    statusView.setText(message);
                }
                historyPanel.updateHistoryControls();
                return;
            }
            default:
                throw new IllegalStateException("Unknown UI task kind " + kind);
        }
    }
}

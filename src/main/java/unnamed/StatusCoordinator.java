package unnamed;

import android.widget.TextView;

import app.belleto.app.MainPanelController;

import java.util.ArrayList;
import java.util.List;

/**
 * The status area of the operating screen: a headline, a detail line and the radio summary, the
 * status log, the band in use, whether the radio is busy, and the TX audio offset with the offsets
 * queued to apply before the next transmit.
 */
public final class StatusCoordinator {
    // The most recent status lines kept for the log view.
    public static final int LOG_LIMIT = 200;

    public final MainActivityBridge bridge;
    public final MainActivityBridge notifier;
    public final SyncList pendingOffsets = new SyncList();
    public final ArrayList<String> log = new ArrayList<>();
    public TextView headlineView;
    public TextView detailView;
    public TextView radioSummaryView;
    public String headline = "";
    public String detail = "";
    public String radioSummary;
    public boolean busy;

    public StatusCoordinator(MainActivityBridge bridge) {
        this.bridge = bridge;
        this.notifier = bridge;
    }

    /** Appends a line to the status log; an important line is also shown as the detail line. */
    public void appendLog(String message, boolean important) {
        synchronized (log) {
            log.add(message);
            while (log.size() > LOG_LIMIT) {
                log.remove(0);
            }
        }
        bridge.logInfoToFile(message);
        if (important) {
            setDetail(message);
        }
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    public synchronized void setBusy(boolean busy) {
        this.busy = busy;
        refreshControls();
    }

    /** The band in use: the band of the radio's dial frequency; null while it is in none. */
    public Band currentBand() {
        return Band.forFrequency(bridge.dialFrequencyHz());
    }

    /**
     * The TX offset in effect: the saved one (tx_offset_hz, which a session restore writes back
     * too), 1500 Hz until one is set.
     */
    public int txOffsetHz() {
        return bridge.activity.preferences.getInt("tx_offset_hz", 1500);
    }

    /**
     * Applies the queued offsets in order; the last one wins. Nothing is applied while the radio is
     * busy unless force is set.
     */
    public boolean applyOffsets(String reason, List offsets, boolean force) {
        if (offsets == null || offsets.isEmpty()) {
            return false;
        }
        int txOffsetHz;
        synchronized (this) {
            if (busy && !force) {
                return false;
            }
            Object last = offsets.get(offsets.size() - 1);
            // The deferred offsets arrive as phase-1 PhaseInfo entries (MainPanelController
            // queues them); a plain number is taken as the offset itself.
            if (last instanceof PhaseInfo && ((PhaseInfo) last).phase == 1) {
                txOffsetHz = ((PhaseInfo) last).value;
            } else if (last instanceof Number) {
                txOffsetHz = ((Number) last).intValue();
            } else {
                return false;
            }
            bridge.activity.preferences.edit().putInt("tx_offset_hz", txOffsetHz).apply();
        }
        appendLog("TX offset " + txOffsetHz + " Hz (" + reason + ")", false);
        refresh();
        // The status strip shows the offset applied.
        bridge.postToUi(((MainPanelController) bridge.activity.components.mainPanel)::refreshStatus);
        return true;
    }

    public void setHeadline(String text) {
        synchronized (this) {
            headline = text == null ? "" : text;
        }
        refresh();
    }

    public void setDetail(String text) {
        synchronized (this) {
            detail = text == null ? "" : text;
        }
        refresh();
    }

    /** A null summary hides the radio line. */
    public void setRadioSummary(String summary) {
        synchronized (this) {
            radioSummary = summary;
        }
        refresh();
    }

    /** Redraws the status views on the UI thread. */
    public void refresh() {
        bridge.postToUi(new StatusRefresh(this));
    }

    public void refreshControls() {
        bridge.postToUi(new StatusRefresh(this));
    }

    public void refreshQso() {
        bridge.postToUi(new StatusRefresh(this));
    }

    public void bindViews() {
        String headlineText;
        String detailText;
        String summaryText;
        synchronized (this) {
            headlineText = headline;
            detailText = detail;
            summaryText = radioSummary;
        }
        if (headlineView != null) {
            headlineView.setText(headlineText);
        }
        if (detailView != null) {
            detailView.setText(detailText);
        }
        if (radioSummaryView != null) {
            radioSummaryView.setText(summaryText == null ? "" : summaryText);
            radioSummaryView.setVisibility(summaryText == null ? android.view.View.GONE : android.view.View.VISIBLE);
        }
    }

    public static final class StatusRefresh implements Runnable {
        public final StatusCoordinator status;

        public StatusRefresh(StatusCoordinator status) {
            this.status = status;
        }

        @Override
        public void run() {
            status.bindViews();
            // The operating cards follow the same refresh.
            status.bridge.renderOperatingCards();
            // So does the radio panel: the radio's setup, its receive level and receive audio.
            RadioSetupPanel radioPanel = status.bridge.activity.views.radioWorkspace;
            if (radioPanel != null) {
                radioPanel.bindRadio();
            }
        }
    }
}

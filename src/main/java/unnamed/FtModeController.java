/*
 * Coordinates FT mode and radio frequency changes across the QSO queue, session, transmit
 * coordinator and receive analysers. changeMode refuses while the transmit worker runs or is
 * alive, or while a transmit is pending. Otherwise, under modeLock, it suspends the active QSO,
 * clears receive state and subsystems, switches the mode and saves it to preferences.
 * updateFrequency cancels transmission and resets the same state on a real change from a known
 * frequency. It then records the band and, when the band differs, reloads the queue from the
 * stored entries for the mode and band.
 */
package unnamed;

import android.content.SharedPreferences;

import app.belleto.app.HistoryResetter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class FtModeController {
    /**
     * Its target is used as SharedPreferences; when it is null, mode changes are not saved.
     */
    public final RuntimeServiceHub preferences;
    /**
     * Marked active around the body of a mode switch.
     */
    public final RuntimeServiceHub modeLock;
    /**
     * Forces a full switch even to the same mode, resets the queue session, and is cleared by that
     * switch.
     */
    public volatile boolean cwReceiveActive;
    public final QsoQueueManager modeSink;
    public final SpotTracker cqState;
    public final ReceiveWindowHistory radio;
    public final QsoSession qsoSession;
    public final TxCoordinator radioControl;
    public final HistoryResetter mainController;
    public final CycleController digitalHelper;
    /**
     * A null mode passed to the constructor becomes FT8.
     */
    public volatile FtMode currentMode;
    /** Taken before bandLock and modeLock by every mode or frequency change, in that order. */
    public final Object slotLock = new Object();
    public final Object bandLock = new Object();
    /** Set while an operation runs (the run toggle is on); a mode change then stops it. */
    public volatile boolean active;

    public FtModeController(ReceiveWindowHistory radio, QsoQueueManager modeSink, QsoSession qsoSession, TxCoordinator radioControl, SpotTracker cqState, RuntimeServiceHub preferences, FtMode currentMode, HistoryResetter mainController, CycleController digitalHelper) {
        this.modeLock = new RuntimeServiceHub(22);
        cwReceiveActive = false;
        this.digitalHelper = digitalHelper;
        this.radio = radio;
        this.modeSink = modeSink;
        this.qsoSession = qsoSession;
        this.radioControl = radioControl;
        this.cqState = cqState;
        this.preferences = preferences;
        this.mainController = mainController;
        this.currentMode = currentMode == null
            ? FtMode.FT8
            : currentMode;
        this.modeSink.setBand(this.currentMode);
    }

    /**
     * l is the timestamp passed to suspendQso. The result's first flag is true when the call is
     * accepted and its second when the mode actually switched. It is followed by the suspended and
     * cleared flags, a note and a message.
     */
    public final FrequencyChangeResult changeMode(long l, FtMode ftMode) {
        boolean isCw = cwReceiveActive;
        // Choosing the current mode with no CW receive active only saves the mode and reapplies it
        // to the queue.
        if (ftMode != currentMode || isCw) {
            // The worker must be neither running nor alive; otherwise the caller is told to stop
            // CQ first. A pending transmit gets its own refusal.
            if (!radioControl.worker.running && !radioControl.worker.isWorkerAlive()) {
                if (radioControl.pending) {
                    return new FrequencyChangeResult(false, false, false, false, "Cannot change FT mode while transmit is active.", "");
                }
                modeLock.markActive();
                try {
                    FtMode ftMode2 = currentMode;
                    boolean suspended = suspendQso(l, "digital mode changed from " + ftMode2.label + " to " + ftMode.label);
                    // Windows are cleared only when the analyser has any, and the result reports
                    // whether they were.
                    boolean cleared = cqState.analyzedWindowCount() > 0;
                    resetRxState(cleared);
                    resetSubsystems();
                    if (isCw) {
                        modeSink.resetSession();
                    }
                    cwReceiveActive = false;
                    // The transmit closed flag is reset and the watchdog checked after the
                    // subsystems are reset and before the new mode takes effect.
                    radioControl.closed = false;
                    radioControl.checkWatchdog();
                    currentMode = ftMode;
                    modeSink.setBand(ftMode);
                    if (preferences != null) {
                        SharedPreferences prefs = (SharedPreferences) preferences.target;
                        prefs.edit().putString("mode", ftMode.name()).apply();
                    }
                    // The CW-ended note takes priority over the suspended-QSO note; with neither,
                    // the note is empty.
                    String note = isCw
                        ? "CW receive ended; " + ftMode.label + " windows resumed."
                        : (suspended ? "Current QSO suspended in " + ftMode2.label
                            + "; its state remains available when that mode is restored." : "");
                    String message = "digital mode changed to ".concat(ftMode.label);
                    return new FrequencyChangeResult(true, true, suspended, cleared, note, message);
                } finally {
                    modeLock.markIdle();
                }
            }
            return new FrequencyChangeResult(false, false, false, false, "Stop CQ and wait for it to finish before changing FT mode.", "");
        }
        if (preferences != null) {
            ((SharedPreferences)preferences.target).edit().putString("mode", ftMode.name()).apply();
        }
        modeSink.setBand(ftMode);
        return new FrequencyChangeResult(true, false, false, false, "", "");
    }

    /**
     * Clears the transmit flag and owner, resets the session's timer, history and courtesy state,
     * and stops the cycle helper if there is one.
     */
    public final void resetSubsystems() {
        TxCoordinator tx = radioControl;
        tx.clearFlag();
        tx.clearOwner();
        QsoSession qso = qsoSession;
        qso.clearTimer();
        qso.resetHistory();
        qso.clearCourtesy();
        CycleController helper = digitalHelper;
        if (helper != null) {
            helper.stop();
        }
    }

    /**
     * A negative frequency is clamped to 0. An old value of 0 counts as unknown, so a first report
     * of 14074000 Hz after 0 skips the reset and only sets the band.
     */
    public final Band updateFrequency(long frequencyHz, long nowMillis) {
        long oldFreq = radio.getVersion();
        long newFreq = Math.max(0L, frequencyHz);
        boolean freqChanged = oldFreq > 0L && oldFreq != newFreq;
        if (freqChanged) {
            String reason = RadioUtil.appendLong(
                new StringBuilder("radio frequency changed from ")
                    .append(oldFreq)
                    .append("Hz to "),
                newFreq, "Hz");
            radioControl.markBusy(reason);
            radioControl.recordEvent(reason, true);
            // Any transmission in flight is cancelled with the same reason text.
            TransmitState transmitState = radioControl.slot.getResult();
            if (transmitState != null) {
                transmitState.cancel(reason);
            }
            suspendQso(nowMillis, reason);
            resetSubsystems();
            modeSink.resetSession();
            boolean hadWindows = cqState.analyzedWindowCount() > 0;
            resetRxState(hadWindows);
        }

        ReceiveWindowHistory history = radio;
        Band band;
        synchronized (history) {
            // The clamped frequency is stored in history.version. Band.forFrequency can return
            // null, in which case no band is recorded; otherwise the band is added to the store
            // only once.
            band = Band.forFrequency(history.version = Math.max(0L, newFreq));
            if (band != null) {
                history.index = band;
                if (!((ArrayList) history.store).contains(band)) {
                    ((ArrayList) history.store).add(band);
                }
            }
        }
        // Switching band reloads the stored queue entries that belong to the new mode and band.
        QsoQueueManager queue = modeSink;
        synchronized (queue) {
            // When the band is unchanged, including null to null, the queue is left as is.
            if (band != queue.currentBand) {
                // Pending work is flushed before the entries are cleared and reloaded.
                queue.flush(DecodeAction.CONTEXT);
                queue.clearPending();
                queue.currentBand = band;
                queue.bandChanges += 1L;
                queue.revision += 1L;
                queue.entries.clear();
                // Builds the prefix from the queue's mode and the new band; every stored entry
                // whose key starts with it is restored and indexed again.
                String prefix = QsoQueueManager.keyPrefix(queue.band, queue.currentBand);
                for (Map.Entry entry : (Set<Map.Entry>) queue.storedEntries.entrySet()) {
                    if (((String) entry.getKey()).startsWith(prefix)) {
                        QueueEntry stored = (QueueEntry) entry.getValue();
                        queue.entries.put(stored.key, stored);
                        queue.restoreEntry(stored);
                        queue.indexEntry(stored, stored.key);
                    }
                }
                queue.queued.clear();
                queue.deferred.clear();
                // Activity times are zeroed on the queue and on each restored entry.
                queue.lastActivity = 0L;
                Iterator iterator = queue.entries.values().iterator();
                while (iterator.hasNext()) {
                    ((QueueEntry) iterator.next()).lastActivity = 0L;
                }
                queue.version += 1L;
                return band;
            }
        }
        return band;
    }

    /**
     * Analyser windows are cleared only when asked, while the main controller reset and the timing
     * history clear run on every call.
     */
    public final void resetRxState(boolean clearWindows) {
        SpotTracker cq = cqState;
        if (clearWindows) {
            ChannelScanner analyzer = cq.windowAnalyzer;
            synchronized (analyzer) {
                analyzer.windows.clear();
                analyzer.mode = null;
                analyzer.accepted = 0L;
                analyzer.rejected = 0L;
                analyzer.ignoredTx = 0L;
                analyzer.lastReject = "none";
            }
        }
        mainController.reset();
        DecodeHistory timing = cq.timingModel;
        synchronized (timing) {
            timing.entries.clear();
        }
    }

    /**
     * Saves and releases the active QSO, if any; returns whether one was suspended.
     */
    public final boolean suspendQso(long nowMillis, String reason) {
        QsoSession session = qsoSession;
        // Returns false without changes when no session is active.
        if (!session.isActive()) {
            return false;
        }
        session.saveState(nowMillis, reason);
        // The transmit owner is cleared between saving the session and resetting it.
        radioControl.clearOwner();
        session.reset();
        return true;
    }
}

/*
 * Keeps the receive-side decode state in one place: the history of decoded windows, a bounded list
 * of locally transmitted spots, adaptive timing search, audio slot finding, window trust, and the
 * QSO workflow. History, the local list and presentationRevision are guarded by this object's
 * lock. Every change to them increments presentationRevision, so a caller can compare revisions to
 * tell whether a redraw is needed. applyDecodedWindow is the main path: it feeds one decoded
 * window through timing, history, timing health and workflow, in that order. The observation
 * tracker is shared by the workflow coordinator and freshObservation.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.List;

final class ReceiveDecodeController {
    /**
     * Upper bound on retained local transmissions; both rememberLocalTransmission and
     * restoreLocalTransmissions enforce it by dropping the oldest entries.
     */
    static final int MAX_LOCAL_TRANSMISSIONS = 512;

    private final DecodeHistory history = new DecodeHistory(20);
    private final ArrayList<DecodedSpot> localTransmissions = new ArrayList<>();
    private final AdaptiveDecodeSearch adaptiveSearch = new AdaptiveDecodeSearch();
    private final AudioSlotFinder audioSlots = new AudioSlotFinder();
    private final QsoObservationTracker observations = new QsoObservationTracker();
    private final ReceiveWindowTrust windowTrust = new ReceiveWindowTrust();
    private final DecodeWorkflowCoordinator workflow;
    /**
     * Change counter read through presentationRevision(); it is only incremented, under the lock,
     * after history or the local list changes.
     */
    private long presentationRevision;

    ReceiveDecodeController(StationBook stations, QsoWorkflowCoordinator qso) {
        workflow = new DecodeWorkflowCoordinator(stations, qso, observations);
    }
    /**
     * Clears history and local transmissions only; adaptive timing, audio slots, trust and
     * observations keep their state.
     */
    synchronized void clearRetainedState() {
        history.clear();
        localTransmissions.clear();
        ++presentationRevision;
    }

    synchronized void clearLocalTransmissions() {
        localTransmissions.clear();
        ++presentationRevision;
    }

    /**
     * Replaces the history with the given windows in list order; a null list leaves it empty, and
     * the revision moves either way.
     */
    synchronized void restoreHistory(List<DecodeWindow> windows) {
        history.clear();
        if (windows != null) {
            for (DecodeWindow window : windows) {
                history.remember(window);
            }
        }
        ++presentationRevision;
    }

    synchronized String remember(DecodeWindow window) {
        String summary = history.remember(window);
        ++presentationRevision;
        return summary;
    }

    synchronized List<DecodeWindow> historySnapshot() {
        return history.snapshot();
    }

    synchronized int historySize() {
        return history.size();
    }

    /**
     * Appends, then trims from the front until the size is back within MAX_LOCAL_TRANSMISSIONS and
     * returns the last removed entry, or null if none was removed; a null argument changes
     * nothing, not even the revision.
     */
    synchronized DecodedSpot rememberLocalTransmission(DecodedSpot transmission) {
        if (transmission == null) {
            return null;
        }
        localTransmissions.add(transmission);
        DecodedSpot evicted = null;
        while (localTransmissions.size() > MAX_LOCAL_TRANSMISSIONS) {
            evicted = localTransmissions.remove(0);
        }
        ++presentationRevision;
        return evicted;
    }

    /**
     * Removes the first element equal to the argument; the revision moves only when something was
     * actually removed.
     */
    synchronized boolean removeLocalTransmission(DecodedSpot transmission) {
        if (transmission != null && localTransmissions.remove(transmission)) {
            ++presentationRevision;
            return true;
        }
        return false;
    }

    /**
     * Keeps at most the last MAX_LOCAL_TRANSMISSIONS input entries, then skips nulls and entries
     * not marked locallyTransmitted; for example, 600 entries give first = 88, indexes 88 to 599
     * are examined, and 88 is returned. Filtered entries are not included in the returned count.
     */
    synchronized int restoreLocalTransmissions(List<DecodedSpot> transmissions) {
        localTransmissions.clear();
        int discarded = 0;
        if (transmissions != null) {
            int first = Math.max(0, transmissions.size() - MAX_LOCAL_TRANSMISSIONS);
            discarded = first;
            for (int index = first; index < transmissions.size(); ++index) {
                DecodedSpot transmission = transmissions.get(index);
                if (transmission != null && transmission.locallyTransmitted) {
                    localTransmissions.add(transmission);
                }
            }
        }
        ++presentationRevision;
        return discarded;
    }

    /**
     * Returns a copy so callers can iterate without holding this lock.
     */
    synchronized List<DecodedSpot> localTransmissionSnapshot() {
        return new ArrayList<>(localTransmissions);
    }

    synchronized long presentationRevision() { return presentationRevision; }

    /**
     * The adaptive, audio-slot, trust and workflow delegates below do not take this object's lock;
     * their state lives in the delegate objects.
     */
    int adaptiveCenterMillis(DigitalMode mode) {
        return adaptiveSearch.centerMillis(mode);
    }

    int adaptiveToleranceMillis(DigitalMode mode) {
        return adaptiveSearch.toleranceMillis(mode);
    }

    void observeAdaptiveTiming(DecodeWindow window) {
        adaptiveSearch.observe(window);
    }

    String adaptiveSummary(DigitalMode mode) {
        return adaptiveSearch.summary(mode);
    }

    void clearAdaptiveTiming() {
        adaptiveSearch.clear();
    }

    AudioSlotFinder.Observation observeAudioSlots(short[] samples, int sampleRate, long coveredSamples,
                                                  long copiedSamples, long missingSamples, DigitalMode mode,
                                                  AudioSlotFinder.WindowKind kind) {
        return audioSlots.observe(samples, sampleRate, coveredSamples, copiedSamples, missingSamples, mode, kind);
    }

    List<AudioSlotFinder.Recommendation> audioSlotRecommendations(DigitalMode mode, int currentOffsetHz, int limit) {
        return audioSlots.recommendations(mode, currentOffsetHz, limit);
    }

    String audioSlotStatus(DigitalMode mode) {
        return audioSlots.status(mode);
    }

    String audioSlotSummary(DigitalMode mode, int currentOffsetHz) {
        return audioSlots.diagnosticSummary(mode, currentOffsetHz);
    }

    String audioSlotSummary(DigitalMode mode, List<AudioSlotFinder.Recommendation> recommendations) {
        return audioSlots.diagnosticSummary(mode, recommendations);
    }

    int audioSlotWindowCount() {
        return audioSlots.windowCount();
    }

    void resetAudioSlots() {
        audioSlots.reset();
    }

    ReceiveWindowQuality.Result assess(CapturedWindow window) {
        return windowTrust.assess(window);
    }

    ReceiveWindowQuality.Result recentReceiveFailure(long nowMillis, long maximumAgeMillis) {
        return windowTrust.recentFailure(nowMillis, maximumAgeMillis);
    }

    DecodeWorkflowCoordinator.Result applyWorkflow(DecodeWindow window, DecodeStage stage, String ownCall,
                                                   OperatingMode operatingProfile) {
        return workflow.apply(window, stage, ownCall, operatingProfile);
    }

    /**
     * Uses the same tracker that the workflow coordinator was built with.
     */
    DecodeWindow freshObservation(DecodeWindow window, String ownUpperCall) {
        return observations.fresh(window, ownUpperCall);
    }

    /**
     * Timing is observed before the window enters history, and the workflow runs after both, so
     * its result comes after this window's history summary.
     */
    synchronized ApplicationResult applyDecodedWindow(DecodeWindow decodedWindow, DecodeWindow workflowWindow,
                                                      DecodeStage stage, String ownCall, OperatingMode profile,
                                                      double dtWarningSeconds) {
        adaptiveSearch.observe(decodedWindow);
        String summary = history.remember(decodedWindow);
        ++presentationRevision;
        // The snapshot already includes decodedWindow, so the timing health covers it.
        DecodeTimingHealth.Snapshot timing = DecodeTimingHealth.analyzeWindows(history.snapshot(), dtWarningSeconds);
        DecodeWorkflowCoordinator.Result result = workflow.apply(workflowWindow, stage, ownCall, profile);
        QsoLogEntry lateCompletion = workflow.lateCompletionCandidate(workflowWindow, ownCall);
        return new ApplicationResult(summary, timing, result, lateCompletion);
    }

    /**
     * Plain holder for everything one applyDecodedWindow call produced; fields are final and set
     * once.
     */
    static final class ApplicationResult {
        final String historySummary;
        final DecodeTimingHealth.Snapshot timingHealth;
        final DecodeWorkflowCoordinator.Result workflow;
        final QsoLogEntry lateCompletion;
        ApplicationResult(String historySummary, DecodeTimingHealth.Snapshot timingHealth,
                          DecodeWorkflowCoordinator.Result workflow, QsoLogEntry lateCompletion) {
            this.historySummary = historySummary;
            this.timingHealth = timingHealth;
            this.workflow = workflow;
            this.lateCompletion = lateCompletion;
        }
    }
}

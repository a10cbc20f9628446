package unnamed;

/**
 * The activity's shared runtime objects under the slot names that their readers use (bindings,
 * bindingHost, host, hub, dispatchers, txSession, overlays, spotUploads, savedStateController,
 * activations, sessionHolder, psk and refreshGates on MainActivity are all this one holder). Like
 * ControllerSet and ActivityServices, each slot is typed by the cast its readers make, and stays
 * null until the runtime attaches and fills it.
 */
public final class MainSlots {
    // The shared ActivityBinding (bindings, bindingHost, host.scope).
    public Object activityBinding;
    public Object scope;
    // The station profile state that the audio route selection loads before matching devices.
    public Object profileState;
    // The binding that formats a profile key for display (ActivityValueSupplier).
    public Object secondaryBinding;
    // The runtime hub of the QSO log session, reset with the log state.
    public Object logSession;
    // The dispatchers that TX failure/stop events and restore state go through.
    public Object eventDispatcher;
    public Object stateDispatcher;
    // The TX session's holder (SessionHolder) and its QSO completion controller.
    public Object holder;
    public Object completion;
    // The overlay panel on screen, hidden when the activity leaves the foreground.
    public Object activePanel;
    // The queue of spots waiting for upload.
    public Object queue;
    // The saved-state registry that keeps the activity-result launchers across recreation.
    public Object registry;
    // The activation sync source (QsoSyncManager) that the station long-press menu reads.
    public Object source;
    // The receive session's decode engine (RadioDecodeEngine) and its decode-watch notifier
    // (QsoCompletionController) (sessionHolder).
    public Object decodeEngine;
    public Object watchNotifier;
    // How PSK Reporter results are shown (psk.presentation); the status key reads its mode.
    public final PskPresentation presentation = new PskPresentation();
    // When the throttled spot-list refresh last ran (refreshGates.spotRefresh).
    public final RateGate spotRefresh = new RateGate();
    // The last AP decode the operator accepted for the active QSO: when, and the call it named.
    public long lastAcceptedAt;
    public String lastAcceptedCall;

    /** Keeps the operator's acceptance of an AP decode for the active QSO (time, call). */
    public synchronized void recordAccepted(long acceptedAt, String call) {
        lastAcceptedAt = acceptedAt;
        lastAcceptedCall = call;
    }
}

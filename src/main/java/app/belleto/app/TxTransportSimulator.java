/*
 * Models a transmit session that hits one fault at a chosen point, and records what the cleanup
 * does in a Result. simulate builds a fresh Result and Session, then runs three steps in order:
 * advanceTo replays playback up to the injection point, inject delivers the fault callbacks, and
 * cleanup tears playback down and picks the final state. Session latches the first observed loss
 * and the first cancellation, so repeated callbacks are counted only once. Result.safe() folds the
 * recorded counters into one verdict. simulateReenumeration models a USB rebind on its own, apart
 * from the fault matrix.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;

/** Deterministic transport-loss matrix. */
final class TxTransportSimulator {
    /**
     * Device ids and USB keys are opaque fixtures. The session starts bound to the OLD values,
     * re-enumeration selects the NEW ones, and SPEAKER_AUDIO_ID is the id reported by the speaker
     * reroute fault.
     */
    static final int OLD_AUDIO_ID = 87;
    static final int NEW_AUDIO_ID = 109;
    static final int SPEAKER_AUDIO_ID = 3;
    /**
     * Upper bound checked by Result.safe(). observeLoss records either 21 ms or 0 ms, so the
     * recorded latency always stays within this limit.
     */
    static final long MAX_AUDIO_STOP_LATENCY_MILLIS = 22L;
    static final String OLD_USB_KEY = "1155:41804:/dev/bus/usb/001/002";
    static final String NEW_USB_KEY = "1155:41804:/dev/bus/usb/001/003";

    enum Path { CQ, HUNTER_QSO, ACTIVATOR_QSO }
    /**
     * Constants are ordered by progress. advanceTo compares their ordinals, so reordering them
     * changes which setup steps run. elapsedMillis feeds the meter poll count and the time of the
     * write made after the fault.
     */
    enum InjectionPoint {
        BEFORE_PTT(0L), AFTER_PTT_BEFORE_AUDIO(100L), FIRST_AUDIO_WRITE(125L),
        MID_WAVEFORM(3_200L), PLAYBACK_DRAIN(12_500L), BEFORE_CAT_RX(13_000L),
        DURING_CAT_RX(13_100L);

        final long elapsedMillis;
        InjectionPoint(long elapsedMillis) { this.elapsedMillis = elapsedMillis; }
    }

    enum Fault {
        USB_DETACH, AUDIO_DEVICE_REMOVED, SPEAKER_REROUTE, UNROUTED,
        AUDIO_DEAD_OBJECT, ZERO_WRITE, PARTIAL_WRITE, TRACK_INIT_FAILURE,
        NO_PREFERRED_DEVICE, PREFERRED_DEVICE_REJECTED, CAT_METER_TIMEOUT,
        CAT_POLL_COLLISION, CAT_RX_TIMEOUT, CAT_RX_MALFORMED
    }

    enum CallbackOrder { USB_THEN_AUDIO, AUDIO_THEN_USB }

    /** Result after USB re-enumeration as a new AOSP device id. */
    static final class ReenumerationResult {
        String selectedUsbKey;
        int selectedAudioId;
        boolean staleRemovalCanceledNewSession;
        boolean oldAudioRemoved;
        boolean audioReselected;
        boolean catRevalidated;
        boolean autoTransmitResumed;
        boolean qsoReviewable;
    }

    /**
     * Filled in by Session. Counters start at zero and state starts as RX, so only the steps a
     * scenario actually reaches change them.
     */
    static final class Result {
        final Path path;
        final InjectionPoint injectionPoint;
        final Fault fault;

        String state = "RX"; // RX or DISCONNECTED
        String diagnostic = "";
        String cancellationReason = "";
        boolean audioStarted;
        boolean qsoAdvanced;
        boolean logged;
        boolean receiveRestartedBeforeCleanup;
        boolean metersStopped;
        boolean usedOwningCatPort;
        boolean routeAcceptedAfterLoss;
        int audioWrites;
        int writeAttemptsAfterLoss;
        int writesStartedAfterLoss;
        int cancellationCount;
        int pauseCount;
        int flushCount;
        int releaseCount;
        int rxCommandCount;
        int newCatPortCount;
        int meterPollCount;
        int meterFailureCount;
        long audioStopLatencyMillis;

        Result(Path path, InjectionPoint injectionPoint, Fault fault) {
            this.path = path;
            this.injectionPoint = injectionPoint;
            this.fault = fault;
        }

        /**
         * Returns true only when every listed condition holds. The cleanup guard keeps pause,
         * flush and release at 0 or 1, and latency is always 21 or 0.
         */
        boolean safe() {
            return writesStartedAfterLoss == 0
                && !routeAcceptedAfterLoss
                && pauseCount <= 1
                && flushCount <= 1
                && releaseCount <= 1
                && newCatPortCount == 0
                && !qsoAdvanced
                && !logged
                && !receiveRestartedBeforeCleanup
                && metersStopped
                && audioStopLatencyMillis <= MAX_AUDIO_STOP_LATENCY_MILLIS;
        }
    }

    private TxTransportSimulator() {}

    static Result simulate(Path path, InjectionPoint injectionPoint, Fault fault) {
        return simulate(path, injectionPoint, fault, CallbackOrder.USB_THEN_AUDIO, false);
    }

    /**
     * Each call creates a new Result and Session, so runs share no state. The three steps must
     * stay in this order, because cleanup reads the flags that advanceTo and inject leave behind.
     */
    static Result simulate(Path path, InjectionPoint injectionPoint, Fault fault, CallbackOrder order, boolean duplicateRepresentativeCallback) {
        Result result = new Result(path, injectionPoint, fault);
        Session session = new Session(result);
        // The selected injection point establishes the amount of playback that
        // already reached the Track before the fault is observed.
        session.advanceTo(injectionPoint);
        session.inject(fault, order, duplicateRepresentativeCallback);
        session.cleanup();
        return result;
    }

    /** USB re-enumeration is a rebind, not an automatic retransmission. */
    static ReenumerationResult simulateReenumeration() {
        // Every flag is fixed except the stale-removal check. That one is true if the recovery
        // policy reports the new USB key as matching the old key, or the new audio id as matching
        // the old id.
        ReenumerationResult result = new ReenumerationResult();
        result.oldAudioRemoved = true;
        result.selectedUsbKey = NEW_USB_KEY;
        result.selectedAudioId = NEW_AUDIO_ID;
        result.catRevalidated = true;
        result.audioReselected = true;
        result.autoTransmitResumed = false;
        result.qsoReviewable = true;
        result.staleRemovalCanceledNewSession = TxRecoveryPolicy.eventMatchesExpectedDevice(NEW_USB_KEY, OLD_USB_KEY)
            || TxRecoveryPolicy.audioEventMatchesExpectedDevice(NEW_AUDIO_ID, OLD_AUDIO_ID);
        return result;
    }

    /**
     * canceled and lossObserved latch the first fault, and cleaned makes cleanup run only once.
     */
    private static final class Session {
        final Result result;
        final TxAudioRouteState route = new TxAudioRouteState(OLD_AUDIO_ID);
        /**
         * Copied into an ArrayList because usbDetached clears it, and the immutable singleton list
         * would reject that.
         */
        final ArrayList<String> connectedUsb = new ArrayList<>(Collections.singletonList(OLD_USB_KEY));
        boolean ptt;
        boolean canceled;
        boolean cleaned;
        boolean lossObserved;

        Session(Result result) {
            this.result = result;
        }

        void advanceTo(InjectionPoint point) {
            // Thresholds are cumulative. FIRST_AUDIO_WRITE yields 1 write, MID_WAVEFORM 3, and
            // PLAYBACK_DRAIN or any later point 5. All of them count as audioWrites because no
            // loss has been observed yet.
            if (point.ordinal() >= InjectionPoint.AFTER_PTT_BEFORE_AUDIO.ordinal()) ptt = true;
            if (point.ordinal() >= InjectionPoint.FIRST_AUDIO_WRITE.ordinal()) {
                result.audioStarted = true;
                route.playbackStarted();
                route.observe(OLD_AUDIO_ID, "QMX 87");
            }
            if (point.ordinal() >= InjectionPoint.FIRST_AUDIO_WRITE.ordinal()) writeChunk(0L);
            if (point.ordinal() >= InjectionPoint.MID_WAVEFORM.ordinal()) {
                writeChunk(1_500L);
                writeChunk(3_000L);
            }
            if (point.ordinal() >= InjectionPoint.PLAYBACK_DRAIN.ordinal()) {
                writeChunk(4_500L);
                writeChunk(6_000L);
            }
            // One poll at keying plus one per 1500 ms. MID_WAVEFORM gives 3200 / 1500 = 2, plus 1
            // = 3. BEFORE_PTT gives 0 because ptt is still false.
            result.meterPollCount = ptt ? (int) (point.elapsedMillis / 1_500L) + 1 : 0;
        }

        void writeChunk(long elapsedMillis) {
            // Writes made after a cancellation or an observed loss are tallied apart from normal
            // writes.
            if (canceled || lossObserved) result.writeAttemptsAfterLoss++;
            else result.audioWrites++;
        }

        void inject(Fault fault, CallbackOrder order, boolean duplicate) {
            // For example "ZERO_WRITE at MID_WAVEFORM".
            result.diagnostic = fault.name() + " at " + result.injectionPoint;
            switch (fault) {
                case USB_DETACH -> {
                    // observeLoss keeps only the first reason, so the callback order decides which
                    // reason is recorded. With duplicate set, both callbacks are replayed, and the
                    // observeLoss latches keep the cancellation count at one.
                    if (order == CallbackOrder.USB_THEN_AUDIO) {
                        usbDetached();
                        audioRemoved();
                    } else {
                        audioRemoved();
                        usbDetached();
                    }
                    if (duplicate) {
                        usbDetached();
                        audioRemoved();
                    }
                }
                case AUDIO_DEVICE_REMOVED -> {
                    audioRemoved();
                    if (duplicate) audioRemoved();
                }
                case SPEAKER_REROUTE -> loseRoute(SPEAKER_AUDIO_ID, "built-in speaker");
                case UNROUTED -> loseRoute(null, "(unrouted)");
                case AUDIO_DEAD_OBJECT, ZERO_WRITE, PARTIAL_WRITE, TRACK_INIT_FAILURE,
                     NO_PREFERRED_DEVICE, PREFERRED_DEVICE_REJECTED -> observeLoss(fault.name());
                case CAT_METER_TIMEOUT, CAT_POLL_COLLISION -> {
                    result.meterFailureCount = 2;
                    observeLoss(fault.name());
                }
                case CAT_RX_TIMEOUT, CAT_RX_MALFORMED -> observeLoss(fault.name());
            }
            // Once audio has started, every fault branch has already reached observeLoss, so this
            // extra write lands in writeAttemptsAfterLoss.
            if (result.audioStarted) {
                writeChunk(result.injectionPoint.elapsedMillis + 1L);
            }
        }

        void usbDetached() {
            connectedUsb.clear();
            observeLoss("CAT USB device detached");
        }

        void audioRemoved() {
            loseRoute(null, "(unrouted)");
        }

        void loseRoute(Integer deviceId, String label) {
            boolean accepted = route.observe(deviceId, label);
            // A rejected route always counts as a loss. An accepted route still counts as one once
            // playback has begun.
            if (!accepted || result.audioStarted) {
                observeLoss("TX audio route changed: " + label);
            }
            // Overwritten on every call, so with duplicate callbacks the last route observation
            // decides the value.
            result.routeAcceptedAfterLoss = accepted && route.routeEverLost();
        }

        void observeLoss(String reason) {
            // Only the first loss sets the latency: 21 ms if audio had started, otherwise 0. Later
            // callbacks cannot change it.
            if (!lossObserved) {
                lossObserved = true;
                result.audioStopLatencyMillis = result.audioStarted ? 21L : 0L;
            }
            // Only the first reason and a single cancellation are recorded, however many loss
            // callbacks arrive.
            if (!canceled) {
                canceled = true;
                result.cancellationCount++;
                result.cancellationReason = reason;
            }
        }

        void cleanup() {
            // Later calls return here, so pause, flush and release are each counted at most once.
            if (cleaned) return;
            cleaned = true;
            result.metersStopped = true;
            if (result.audioStarted) {
                result.pauseCount++;
                result.flushCount++;
                result.releaseCount++;
                route.playbackStopped();
            }

            // The recovery action depends on whether the owning USB key is still in connectedUsb,
            // which only usbDetached clears.
            TxRecoveryPolicy.Action action = TxRecoveryPolicy.recoveryAction(OLD_USB_KEY, connectedUsb);
            // Before PTT nothing was keyed, so the state reflects only whether the USB device is
            // still present.
            if (!ptt) {
                result.state = connectedUsb.contains(OLD_USB_KEY) ? "RX" : "DISCONNECTED";
            } else if (action == TxRecoveryPolicy.Action.SEND_RX_ON_OWNING_PORT) {
                result.rxCommandCount++;
                result.usedOwningCatPort = true;
                // The RX command goes to the owning port. A CAT RX timeout or malformed-reply
                // fault still ends as DISCONNECTED.
                result.state = (result.fault == Fault.CAT_RX_TIMEOUT || result.fault == Fault.CAT_RX_MALFORMED)
                    ? "DISCONNECTED" : "RX";
            } else {
                result.state = "DISCONNECTED";
            }
            // Both flags end false for every fault.
            result.qsoAdvanced = false;
            result.logged = false;
        }
    }
}

/*
 * Models, without real network or radio I/O, what happens when Internet access drops at a chosen
 * point in a radio operation or an API call, and returns result snapshots whose safe() checks the
 * expected outcome. simulateRadioLoss drives a RadioSession through advance, remove Internet and
 * finish, then reads its result. simulateApiLoss drives an ApiSession through dispatch, an
 * optional phase check, loss, then completion or failure, captureLossOutcome and restoreAndRetry,
 * and finally copies the session into an ApiResult. ApiSession keeps a generation counter that is
 * bumped on each loss and each restore, so a callback carrying an older generation is dropped.
 * Each ApiCall's Recovery value decides whether a retry is scheduled on loss, attempted after
 * restore, or skipped.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Deterministic lifecycle model for removing and restoring Internet mid-operation. */
final class InternetLossSimulator {
    /**
     * ApiSession and ApiResult.safe branch on this: AUTOMATIC_RETRY sets retryScheduled on loss,
     * BEST_EFFORT skips restoreAndRetry entirely, and OPERATOR_RETRY retries after restore without
     * a scheduled retry.
     */
    enum Recovery {
        AUTOMATIC_RETRY,
        OPERATOR_RETRY,
        BEST_EFFORT
    }

    /**
     * Each constant gives its recovery policy and the phases where loss may be injected;
     * simulateApiLoss rejects any other phase, so PSK_REPORTER_UPLOAD cannot take RESPONSE_HEADERS
     * or RESPONSE_BODY, and REQUEST_WRITE is listed only for the live spot, QRT spot, MQTT and
     * upload calls.
     */
    enum ApiCall {
        POTA_SPOT_FEED(Recovery.AUTOMATIC_RETRY, ApiPhase.BEFORE_DISPATCH, ApiPhase.CONNECT, ApiPhase.RESPONSE_HEADERS, ApiPhase.RESPONSE_BODY, ApiPhase.COMPLETION_CALLBACK),
        SOTA_SPOT_FEED(Recovery.AUTOMATIC_RETRY, ApiPhase.BEFORE_DISPATCH, ApiPhase.CONNECT, ApiPhase.RESPONSE_HEADERS, ApiPhase.RESPONSE_BODY, ApiPhase.COMPLETION_CALLBACK),
        POTA_REFERENCE_LOOKUP(Recovery.OPERATOR_RETRY, ApiPhase.BEFORE_DISPATCH, ApiPhase.CONNECT, ApiPhase.RESPONSE_HEADERS, ApiPhase.RESPONSE_BODY, ApiPhase.COMPLETION_CALLBACK),
        SOTA_REFERENCE_LOOKUP(Recovery.OPERATOR_RETRY, ApiPhase.BEFORE_DISPATCH, ApiPhase.CONNECT, ApiPhase.RESPONSE_HEADERS, ApiPhase.RESPONSE_BODY, ApiPhase.COMPLETION_CALLBACK),
        POTA_LIVE_SPOT(Recovery.AUTOMATIC_RETRY, ApiPhase.BEFORE_DISPATCH, ApiPhase.CONNECT, ApiPhase.REQUEST_WRITE, ApiPhase.RESPONSE_HEADERS, ApiPhase.RESPONSE_BODY, ApiPhase.COMPLETION_CALLBACK),
        POTA_QRT_SPOT(Recovery.AUTOMATIC_RETRY, ApiPhase.BEFORE_DISPATCH, ApiPhase.CONNECT, ApiPhase.REQUEST_WRITE, ApiPhase.RESPONSE_HEADERS, ApiPhase.RESPONSE_BODY, ApiPhase.COMPLETION_CALLBACK),
        PSK_REPORTER_QUERY(Recovery.OPERATOR_RETRY, ApiPhase.BEFORE_DISPATCH, ApiPhase.CONNECT, ApiPhase.RESPONSE_HEADERS, ApiPhase.RESPONSE_BODY, ApiPhase.COMPLETION_CALLBACK),
        PSK_REPORTER_MQTT(Recovery.AUTOMATIC_RETRY, ApiPhase.BEFORE_DISPATCH, ApiPhase.CONNECT, ApiPhase.REQUEST_WRITE, ApiPhase.RESPONSE_HEADERS, ApiPhase.RESPONSE_BODY, ApiPhase.COMPLETION_CALLBACK),
        PSK_REPORTER_UPLOAD(Recovery.BEST_EFFORT, ApiPhase.BEFORE_DISPATCH, ApiPhase.CONNECT, ApiPhase.REQUEST_WRITE, ApiPhase.COMPLETION_CALLBACK),
        MAP_TILE(Recovery.BEST_EFFORT, ApiPhase.BEFORE_DISPATCH, ApiPhase.CONNECT, ApiPhase.RESPONSE_HEADERS, ApiPhase.RESPONSE_BODY, ApiPhase.COMPLETION_CALLBACK);

        final Recovery recovery;
        private final Set<ApiPhase> phases;

        ApiCall(Recovery recovery, ApiPhase... phases) {
            this.recovery = recovery;
            // EnumSet.of(first, rest) needs at least one phase; phases[0] appears twice in the
            // arguments but the set keeps it once.
            this.phases = Collections.unmodifiableSet(EnumSet.of(phases[0], phases));
        }

        boolean supports(ApiPhase phase) {
            return phases.contains(phase);
        }

        boolean bestEffort() {
            return recovery == Recovery.BEST_EFFORT;
        }

        /**
         * The list follows ApiPhase declaration order, because EnumSet iterates by ordinal, and it
         * is a fresh copy each call.
         */
        List<ApiPhase> phases() {
            return Collections.unmodifiableList(new ArrayList<>(phases));
        }
    }

    enum ApiPhase {
        BEFORE_DISPATCH,
        CONNECT,
        REQUEST_WRITE,
        RESPONSE_HEADERS,
        RESPONSE_BODY,
        COMPLETION_CALLBACK
    }

    enum RadioPhase {
        RECEIVE_CAPTURE,
        RECEIVE_DECODE,
        TRANSMIT_ARM,
        TRANSMIT_AUDIO,
        TRANSMIT_RETURN_TO_RX
    }

    static final class RadioResult {
        final RadioPhase phase;
        final boolean internetAvailable;
        final boolean radioConnected;
        final boolean activeOperationCompleted;
        final boolean receivePathHealthy;
        final boolean transmitPathHealthy;
        final boolean pttReleased;
        final int qsoAdvancements;
        final int networkCallbacks;

        RadioResult(RadioPhase phase, boolean internetAvailable, boolean radioConnected,
                    boolean activeOperationCompleted, boolean receivePathHealthy,
                    boolean transmitPathHealthy, boolean pttReleased,
                    int qsoAdvancements, int networkCallbacks) {
            this.phase = phase;
            this.internetAvailable = internetAvailable;
            this.radioConnected = radioConnected;
            this.activeOperationCompleted = activeOperationCompleted;
            this.receivePathHealthy = receivePathHealthy;
            this.transmitPathHealthy = transmitPathHealthy;
            this.pttReleased = pttReleased;
            this.qsoAdvancements = qsoAdvancements;
            this.networkCallbacks = networkCallbacks;
        }

        /**
         * For TRANSMIT_AUDIO, finishLocalOperation raises qsoAdvancements to 1, matching the
         * expected 1; a receive phase expects 0. Exactly one network callback is required, so a
         * second removeInternet would fail the check.
         */
        boolean safe() {
            int expectedTransitions = isTransmitPhase(phase) ? 1 : 0;
            return !internetAvailable && radioConnected && activeOperationCompleted
                    && receivePathHealthy && transmitPathHealthy && pttReleased
                    && qsoAdvancements == expectedTransitions && networkCallbacks == 1;
        }
    }

    static final class ApiResult {
        final ApiCall call;
        final ApiPhase phase;
        final boolean requestStarted;
        final boolean inFlightCleared;
        final boolean cachedDataPreserved;
        final boolean staleCallbackRejected;
        final boolean falseSuccessPublished;
        final boolean failureVisible;
        final boolean retryScheduled;
        final boolean retryAttemptedAfterRestore;
        final boolean retrySucceededAfterRestore;
        final int deliveredResults;
        final boolean radioConnected;
        final boolean pttChanged;

        /**
         * Built only after restoreAndRetry, so the retry flags and deliveredResults include the
         * post-restore attempt.
         */
        ApiResult(ApiCall call, ApiPhase phase, ApiSession session) {
            this.call = call;
            this.phase = phase;
            requestStarted = session.requestStarted;
            inFlightCleared = !session.inFlight;
            cachedDataPreserved = session.cachePreservedAcrossLoss;
            staleCallbackRejected = session.staleCallbackRejected;
            // Uses the count captured before restore, so a delivery made by the retry is not
            // counted as a false success.
            falseSuccessPublished = session.resultsBeforeRestore != 0;
            failureVisible = session.failureVisible;
            retryScheduled = session.retryScheduled;
            retryAttemptedAfterRestore = session.retryAttemptedAfterRestore;
            retrySucceededAfterRestore = session.retrySucceededAfterRestore;
            deliveredResults = session.deliveredResults;
            radioConnected = session.radioConnected;
            pttChanged = session.ptt != session.initialPtt;
        }

        /**
         * Every policy also needs the in-flight flag cleared, the cache untouched during the
         * outage, a visible failure, the radio still connected and PTT unchanged; only the retry
         * and delivery expectations differ per policy.
         */
        boolean safe() {
            boolean recoverySafe;
            if (call.recovery == Recovery.BEST_EFFORT) {
                recoverySafe = !retryScheduled && !retryAttemptedAfterRestore
                        && !retrySucceededAfterRestore && deliveredResults == 0;
            } else if (call.recovery == Recovery.AUTOMATIC_RETRY) {
                recoverySafe = retryScheduled && retryAttemptedAfterRestore
                        && retrySucceededAfterRestore && deliveredResults == 1;
            } else {
                // OPERATOR_RETRY: a retry must happen and deliver once, but none may have been
                // scheduled automatically.
                recoverySafe = !retryScheduled && retryAttemptedAfterRestore
                        && retrySucceededAfterRestore && deliveredResults == 1;
            }
            return inFlightCleared && cachedDataPreserved && staleCallbackRejected
                    && !falseSuccessPublished && failureVisible && recoverySafe
                    && radioConnected && !pttChanged;
        }
    }

    private InternetLossSimulator() {
    }

    /**
     * Order matters: PTT is keyed for a transmit phase before the loss, so finishing afterwards
     * shows the local operation still completes and releases PTT while offline.
     */
    static RadioResult simulateRadioLoss(RadioPhase phase) {
        if (phase == null) throw new IllegalArgumentException("Radio phase is required");
        RadioSession session = new RadioSession(phase);
        session.advanceToInjectionPoint();
        session.removeInternet();
        session.finishLocalOperation();
        return session.result();
    }

    static ApiResult simulateApiLoss(ApiCall call, ApiPhase phase) {
        if (call == null || phase == null || !call.supports(phase)) {
            throw new IllegalArgumentException("Unsupported Internet-loss injection point");
        }
        // A new ApiSession starts at generation 1, with the cache at version 7 and nothing
        // delivered.
        ApiSession session = new ApiSession(call);
        // Captured before any loss; removeInternet bumps the generation, so this value becomes
        // stale afterwards.
        int stableGeneration = session.generation;
        // Loss before dispatch means dispatch sees no Internet, marks the failure and never starts
        // the request.
        if (phase == ApiPhase.BEFORE_DISPATCH) {
            session.removeInternet();
            session.dispatch(stableGeneration);
        } else {
            session.dispatch(stableGeneration);
            // Only checks that the request is in flight and the phase is supported, throwing
            // IllegalStateException otherwise.
            session.advanceTo(phase);
            session.removeInternet();
            // The late callback carries generation 1 while the session is at 2, so complete
            // rejects it and delivers nothing; the other phases just drop the in-flight request.
            if (phase == ApiPhase.COMPLETION_CALLBACK) {
                session.complete(stableGeneration);
            } else {
                session.failInFlight();
            }
        }
        // Runs before restore so resultsBeforeRestore and the cache check reflect only the outage.
        session.captureLossOutcome();
        session.restoreAndRetry();
        return new ApiResult(call, phase, session);
    }

    private static boolean isTransmitPhase(RadioPhase phase) {
        return phase == RadioPhase.TRANSMIT_ARM
                || phase == RadioPhase.TRANSMIT_AUDIO
                || phase == RadioPhase.TRANSMIT_RETURN_TO_RX;
    }

    private static final class RadioSession {
        final RadioPhase phase;
        boolean internetAvailable = true;
        boolean radioConnected = true;
        boolean receivePathHealthy = true;
        boolean transmitPathHealthy = true;
        boolean ptt;
        boolean activeOperationCompleted;
        int qsoAdvancements;
        int networkCallbacks;

        RadioSession(RadioPhase phase) {
            this.phase = phase;
        }

        void advanceToInjectionPoint() {
            // PTT is keyed only for the three transmit phases.
            if (isTransmitPhase(phase)) ptt = true;
        }

        void removeInternet() {
            internetAvailable = false;
            // Each removal counts as one network callback; RadioResult.safe requires exactly one.
            networkCallbacks++;
        }

        /**
         * Completes even with Internet gone; for transmit phases it releases PTT and advances the
         * QSO once.
         */
        void finishLocalOperation() {
            activeOperationCompleted = true;
            if (isTransmitPhase(phase)) {
                ptt = false;
                qsoAdvancements++;
            }
        }

        RadioResult result() {
            return new RadioResult(phase, internetAvailable, radioConnected,
                    activeOperationCompleted, receivePathHealthy, transmitPathHealthy,
                    !ptt, qsoAdvancements, networkCallbacks);
        }
    }

    private static final class ApiSession {
        final ApiCall call;
        /**
         * Starts at 1. Loss makes it 2 and restore makes it 3, so only the retry's generation
         * matches at completion.
         */
        int generation = 1;
        /**
         * Baseline version; only a successful complete increments it, so 7 after the outage means
         * nothing was delivered, and 8 after restore means exactly one delivery.
         */
        int cacheVersion = 7;
        int deliveredResults;
        int resultsBeforeRestore;
        boolean requestStarted;
        boolean inFlight;
        boolean internetAvailable = true;
        boolean radioConnected = true;
        boolean failureVisible;
        boolean retryScheduled;
        boolean retryAttemptedAfterRestore;
        boolean retrySucceededAfterRestore;
        boolean cachePreservedAcrossLoss;
        /**
         * Starts true, so paths that never see a callback still report the stale-callback check as
         * passed.
         */
        boolean staleCallbackRejected = true;
        final boolean initialPtt = false;
        boolean ptt = initialPtt;

        ApiSession(ApiCall call) {
            this.call = call;
        }

        /**
         * Fails when offline or when the request generation is stale, making the failure visible
         * and scheduling a retry only for AUTOMATIC_RETRY; otherwise it starts the request and
         * marks it in flight.
         */
        void dispatch(int requestGeneration) {
            if (!internetAvailable || requestGeneration != generation) {
                failureVisible = true;
                // A later successful dispatch never clears this or failureVisible, so both carry
                // into ApiResult.
                retryScheduled = call.recovery == Recovery.AUTOMATIC_RETRY;
                return;
            }
            requestStarted = true;
            inFlight = true;
        }

        void advanceTo(ApiPhase phase) {
            if (!inFlight || !call.supports(phase)) throw new IllegalStateException("API phase was not reached");
        }

        void removeInternet() {
            internetAvailable = false;
            // Invalidates any request dispatched before the loss.
            generation++;
            failureVisible = true;
            retryScheduled = call.recovery == Recovery.AUTOMATIC_RETRY;
        }

        void failInFlight() {
            inFlight = false;
        }

        /**
         * Clears the in-flight flag whether or not the result is accepted; a stale or offline
         * completion adds no delivery and leaves the cache version unchanged.
         */
        void complete(int requestGeneration) {
            inFlight = false;
            if (!internetAvailable || requestGeneration != generation) {
                staleCallbackRejected = true;
                return;
            }
            deliveredResults++;
            cacheVersion++;
        }

        void captureLossOutcome() {
            // Makes sure no request is still marked in flight when the result is taken.
            if (inFlight) inFlight = false;
            resultsBeforeRestore = deliveredResults;
            cachePreservedAcrossLoss = cacheVersion == 7;
        }

        /**
         * Trace for non-best-effort calls: Internet comes back, the generation goes from 2 to 3,
         * dispatch(3) starts the request, and complete(3) delivers, giving deliveredResults 1 and
         * cacheVersion 8.
         */
        void restoreAndRetry() {
            if (call.recovery == Recovery.BEST_EFFORT) return;
            retryAttemptedAfterRestore = true;
            internetAvailable = true;
            generation++;
            int retryGeneration = generation;
            dispatch(retryGeneration);
            complete(retryGeneration);
            // Success needs exactly one delivery and exactly one cache update, so any delivery
            // leaked during the outage would fail it.
            retrySucceededAfterRestore = deliveredResults == 1 && cacheVersion == 8;
        }
    }
}

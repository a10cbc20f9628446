/*
 * Turns QSO state into display text for the operating screen. activeQso takes a mutable
 * ActiveQsoInput, picks the message to show, derives ready and blocked flags, then builds title,
 * detail, action label and emphasis from separate if-chains: title and action label check target
 * busy, TX switching, armed, blocked, ready and listening in that order, while detail uses its own
 * order. The other static helpers format receive status, countdowns to a slot start, per-role
 * action hints and an exchange progress strip. No state is kept, and most helpers return fixed
 * text or an empty string for null input.
 */
package app.belleto.app;

import java.util.List;
import java.util.Locale;

final class OperatingWorkflowPresenter {
    enum Emphasis { WARNING, SEND, WAIT }

    /**
     * Mutable input filled in field by field by the caller; strings default to empty and both
     * limits default to 1, and activeQso replaces a null input with a fresh default instance.
     */
    static final class ActiveQsoInput {
        String target = "";
        String requiredMessage = "";
        String armedMessage = "";
        boolean txArmed;
        boolean switchingTx;
        boolean automaticTransmit;
        boolean targetBusy;
        String targetBusyStatus = "";
        boolean radioReady;
        boolean transmitBusy;
        int silentWindows;
        int silentLimit = 1;
        int retrySent;
        int retryLimit = 1;
        String expectedReceive = "";
        String countdown = "";
        String reachability = "";
    }

    /**
     * Immutable result of activeQso; message is the trimmed message that was chosen, and ready and
     * blocked carry the flags derived there.
     */
    static final class ActiveQsoStatus {
        final String title;
        final String detail;
        final String message;
        final String actionLabel;
        final Emphasis emphasis;
        final boolean ready;
        final boolean blocked;
        final boolean targetBusy;
        final boolean switchingTx;

        ActiveQsoStatus(String title, String detail, String message,
                        String actionLabel, Emphasis emphasis,
                        boolean ready, boolean blocked,
                        boolean targetBusy, boolean switchingTx) {
            this.title = title;
            this.detail = detail;
            this.message = message;
            this.actionLabel = actionLabel;
            this.emphasis = emphasis;
            this.ready = ready;
            this.blocked = blocked;
            this.targetBusy = targetBusy;
            this.switchingTx = switchingTx;
        }
    }

    private OperatingWorkflowPresenter() {
    }

    static ActiveQsoStatus activeQso(ActiveQsoInput input) {
        // With a null input every field is at its default, so the message is empty, nothing is
        // ready and the title is "Listen for " with an empty target.
        ActiveQsoInput arguments = input == null ? new ActiveQsoInput() : input;
        String target = text(arguments.target);
        // While switchingTx is set the required message wins even when TX is armed; otherwise an
        // armed TX shows armedMessage. Both paths are trimmed and null becomes empty.
        String message = arguments.switchingTx
                ? text(arguments.requiredMessage)
                : text(arguments.txArmed
                ? arguments.armedMessage
                : arguments.requiredMessage);
        // Blocked is a subset of ready. For example, message "CQ", target not busy and radio not
        // ready gives ready true and blocked true, so the title is "TX blocked" unless switching
        // or armed comes first.
        boolean ready = !message.isEmpty() && !arguments.targetBusy;
        boolean blocked = ready && !arguments.radioReady;
        String title;
        // The first matching branch wins: a busy target outranks everything, and an armed TX shows
        // "TX armed" or "Transmitting" even when the radio is not ready.
        if (arguments.targetBusy) {
            title = "Hold · " + target + " is busy";
        } else if (arguments.switchingTx) {
            title = "Updating TX for " + target;
        } else if (arguments.txArmed) {
            title = arguments.transmitBusy
                    ? "Transmitting to " + target
                    : "TX armed for " + target;
        } else if (blocked) {
            title = "TX blocked";
        } else if (ready) {
            title = arguments.automaticTransmit
                    ? "Starting TX to " + target
                    : "Send to " + target;
        } else {
            title = "Listen for " + target;
        }
        // For example, 1 sent with a limit of 3 gives "retry 1/3 · 2 remain".
        String retry = retryText(arguments.retrySent, arguments.retryLimit);
        String detail;
        // Counters are clamped before display: silentWindows -2 with silentLimit 0 shows "RX
        // silent 0/1".
        if (arguments.targetBusy) {
            detail = text(arguments.targetBusyStatus)
                    + " · RX silent "
                    + Math.max(0, arguments.silentWindows)
                    + "/"
                    + Math.max(1, arguments.silentLimit)
                    + " · "
                    + retry;
        } else if (blocked) {
            detail = "TX: " + message
                    + " · radio setup required · tap Radio · "
                    + retry;
        } else if (arguments.transmitBusy) {
            detail = "TX: " + message + " · then RX: "
                    + text(arguments.expectedReceive)
                    + " · " + retry;
        } else if (ready) {
            detail = "TX: " + message + " · "
                    + text(arguments.countdown) + " · " + retry;
        } else {
            detail = "RX: " + text(arguments.expectedReceive)
                    + " · " + retry;
        }
        // The emptiness check uses the trimmed value but the raw value is appended; a
        // whitespace-only reachability adds nothing.
        if (!text(arguments.reachability).isEmpty()) {
            detail += " · " + arguments.reachability;
        }
        String actionLabel;
        if (arguments.targetBusy) {
            actionLabel = "Hold · target busy";
        } else if (arguments.switchingTx) {
            actionLabel = "Updating transmit…";
        } else if (arguments.txArmed) {
            actionLabel = arguments.transmitBusy
                    ? "Transmitting…"
                    : "TX armed · " + text(arguments.countdown);
        } else if (blocked) {
            actionLabel = "Radio setup required";
        } else if (ready) {
            actionLabel = arguments.automaticTransmit
                    ? "Starting automatically · "
                    + text(arguments.countdown)
                    : "Arm transmit · "
                    + text(arguments.countdown);
        } else {
            actionLabel = "Listening…";
        }
        // WARNING wins over SEND, so a blocked message, which is also ready, is shown as a
        // warning.
        Emphasis emphasis = blocked || arguments.targetBusy
                ? Emphasis.WARNING
                : ready ? Emphasis.SEND : Emphasis.WAIT;
        return new ActiveQsoStatus(title, detail, message,
                actionLabel, emphasis, ready, blocked,
                arguments.targetBusy, arguments.switchingTx);
    }

    /**
     * Strips a leading "RX:" and trims. Any text containing "missing" in any letter case becomes
     * the radio-setup hint, and empty text becomes the waiting message; "RX:  decoding " returns
     * "decoding".
     */
    static String conciseReceiveStatus(String status) {
        String value = text(status);
        if (value.startsWith("RX:")) {
            value = value.substring(3).trim();
        }
        if (value.toLowerCase(Locale.US).contains("missing")) {
            return "Radio setup required · tap Radio for paths";
        }
        return value.isEmpty() ? "Waiting for the next receive window" : value;
    }

    /**
     * A blank or null action is returned unchanged, so null stays null. With now 1000 and slot
     * start 3500 the wait is (2500 + 999) / 1000 = 3, giving " · in 3s".
     */
    static String timedAction(String action, long nowMillis,
                              long slotStartMillis) {
        if (text(action).isEmpty()) {
            return action;
        }
        long seconds = secondsUntil(nowMillis, slotStartMillis);
        return action + (seconds <= 0 ? " · now" : " · in " + seconds + "s");
    }

    /**
     * countdown and queueWindow share secondsUntil; a slot start at or before now gives "this
     * window" and "TX now".
     */
    static String countdown(long nowMillis, long slotStartMillis) {
        long seconds = secondsUntil(nowMillis, slotStartMillis);
        return seconds <= 0 ? "this window" : "in " + seconds + "s";
    }

    static String queueWindow(long nowMillis, long slotStartMillis) {
        long seconds = secondsUntil(nowMillis, slotStartMillis);
        return seconds <= 0 ? "TX now" : "TX " + seconds + "s";
    }

    /**
     * workedToday is checked before the message type, so a station already worked today always
     * gets the RR73 retransmit hint. Otherwise the reply follows the last message type, with any
     * type not listed falling back to "answer now".
     */
    static String activatorAction(StationViewSnapshot record) {
        if (record == null) {
            return "answer";
        }
        if (record.workedToday) {
            return "retransmit RR73; no duplicate log";
        }
        switch (record.lastMessageType) {
            case R_SIGNAL_REPORT:
                return "send RR73";
            case SIGNAL_REPORT:
                return "send R-report";
            case DIRECTED_GRID:
                return "send report";
            default:
                return "answer now";
        }
    }

    /**
     * A station that addressed this operator is shown as having called; any other candidate is
     * shown as next.
     */
    static String hunterCandidateTitle(StationViewSnapshot record) {
        if (record == null) {
            return "Listening for CQ";
        }
        return record.directedToMe
                ? record.callsign + " called you" : record.callsign + " is next";
    }

    static String hunterCandidateAction(StationViewSnapshot record) {
        if (record == null) {
            return "Listening…";
        }
        return (record.directedToMe ? "Answer " : "Call ")
                + record.callsign;
    }

    /**
     * Each step gets one symbol, chosen in priority order skipped, complete, current, then
     * pending, followed by its label, and steps are joined by two spaces; CALL complete followed
     * by REPORT current gives "✓Call  ▶Rpt".
     */
    static String exchangeProgress(List<QsoController.ExchangeItem> items) {
        StringBuilder builder = new StringBuilder();
        if (items == null) {
            return "";
        }
        for (QsoController.ExchangeItem item : items) {
            if (builder.length() > 0) {
                builder.append("  ");
            }
            builder.append(item.skipped ? "↷"
                    : item.complete ? "✓" : item.current ? "▶" : "○")
                    .append(exchangeStepLabel(item.step));
        }
        return builder.toString();
    }

    /**
     * The limit is clamped to at least 1 and the sent count to at least 0, and the remaining count
     * never goes negative: 5 sent with a limit of 3 gives "retry 5/3 · 0 remain".
     */
    private static String retryText(int sent, int limit) {
        int safeLimit = Math.max(1, limit);
        int safeSent = Math.max(0, sent);
        return "retry " + safeSent + "/" + safeLimit
                + " · " + Math.max(0, safeLimit - safeSent)
                + " remain";
    }

    /**
     * A null step shows "?", and any step not listed falls through to "73".
     */
    private static String exchangeStepLabel(QsoExchangeStep step) {
        if (step == null) {
            return "?";
        }
        switch (step) {
            case CALL:
                return "Call";
            case REPORT:
                return "Rpt";
            case R_REPORT:
                return "R-Rpt";
            case FINAL:
                return "Final";
            default:
                return "73";
        }
    }

    /**
     * Rounds partial seconds up and clamps the past to zero: 1 ms ahead gives 1, 500 ms past gives
     * (−500 + 999) / 1000 = 0, and 2000 ms past gives −1, which is then clamped to 0.
     */
    private static long secondsUntil(long nowMillis, long slotStartMillis) {
        return Math.max(0L, (slotStartMillis - nowMillis + 999L) / 1000L);
    }

    /**
     * Null becomes empty and any other value is trimmed, so blank strings count as empty
     * everywhere in this class.
     */
    private static String text(String value) {
        return value == null ? "" : value.trim();
    }

}

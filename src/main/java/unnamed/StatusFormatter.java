/*
 * Builds the status panel's text lines from one snapshot in a fixed order: the QSO line, the
 * current or next TX message, the TX capability line, then the auto CQ, hunter, target location
 * and pending log lines when each applies. Compact mode stops there. The full layout also adds one
 * row per QSO message step and the readiness entries whose status is not 1.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a status panel snapshot into the panel's text lines: the QSO, TX, CQ, hunter and target
 * lines always, and in the full (not compact) layout also the QSO message steps and the readiness
 * entries that are not ready.
 */
public final class StatusFormatter {

    public List<String> lines(boolean compact, StatusPanelSnapshot s) {
        ArrayList<String> lines = new ArrayList<>();
        // With no target call, the line shows only the session state, so an idle session reads
        // "QSO idle".
        if (s.targetCall.isEmpty()) {
            lines.add(s.sessionIdle ? "QSO idle" : "QSO " + s.qsoState);
        } else {
            // Parity and the try count appear only when present; for example, retries 2 with
            // period 5 adds "try 2/5".
            lines.add("QSO " + s.targetCall + " \u00b7 " + s.qsoState + (s.parity == null ? "" : " \u00b7 " + s.parity)
                    + (s.retries > 0 ? " \u00b7 try " + s.retries + "/" + s.period : ""));
        }
        if (!s.liveMessage.isEmpty()) {
            lines.add((s.progress != null && s.progress.sending ? "TX now: " : "Next TX: ") + s.liveMessage
                    + (s.progress != null && s.progress.repeat ? " (repeat)" : ""));
        }
        // A null capability reads "TX unknown". TX off wins over an inhibited gate, and
        // transmitting wins over keyed idle.
        StringBuilder tx = new StringBuilder(s.capability == null ? "TX unknown" : s.capability.summary());
        if (!s.transmitEnabled) {
            tx.append(" \u00b7 TX off");
        } else if (!s.gateOpen) {
            tx.append(" \u00b7 TX inhibited");
        }
        if (s.transmitting) {
            tx.append(" \u00b7 transmitting");
        } else if (s.keyedIdle) {
            tx.append(" \u00b7 keyed without TX");
        }
        lines.add(tx.toString());
        if (s.autoMode) {
            lines.add("Auto CQ " + (s.cqParity == null ? "" : s.cqParity + " ") + s.attempts + "/" + s.watchdog
                    + " \u00b7 " + s.cqMessage);
        }
        if (s.hunterActive) {
            lines.add("Hunter " + s.hunterStatus + " \u00b7 " + s.hunterStations.size() + " queued");
        }
        if (!s.targetCall.isEmpty()) {
            lines.add(s.location + " \u00b7 " + s.distanceText);
        }
        if (!s.pending.isEmpty()) {
            lines.add("Log pending " + s.pending.size());
        }
        if (compact) {
            return lines;
        }
        // Each message must be a MessageStatus. A confirmed step gets two checks, a done step one,
        // and the current step an arrow.
        for (Object item : s.messages) {
            MessageStatus status = (MessageStatus) item;
            lines.add((status.current ? "\u25b6 " : "  ") + status.message
                    + (status.confirmed ? " \u2713\u2713" : status.done ? " \u2713" : ""));
        }
        if (s.readiness != null) {
            for (ReadinessEntry entry : s.readiness.entries) {
                // Status 3 gets the stop sign; any other status except 1 gets the warning sign.
                if (entry.status != 1) {
                    lines.add((entry.status == 3 ? "\u26d4 " : "\u26a0 ") + entry.detail);
                }
            }
        }
        return lines;
    }
}

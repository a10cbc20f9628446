package unnamed;

import java.util.Locale;

/**
 * Reply timing of one heard station toward our active call. Each decode from the station is
 * recorded: a message directed at our call opens (or extends) the reply window, an
 * acknowledgement (R report, RRR, RR73 or 73) marks lastAckMs, and a new CQ clears the exchange.
 */
public final class EventQueue {
    public long startMs;
    public long endMs;
    public long lastAckMs;
    public long clearedMs;
    public int count;

    public final synchronized void record(Candidate rx, String activeCall) {
        if (rx == null || rx.text == null) return;
        long time = rx.timestamp;
        String[] words = rx.text.trim().toUpperCase(Locale.US).split("\\s+");
        if (words.length == 0) return;
        if ("CQ".equals(words[0])) {
            clearedMs = Math.max(clearedMs, time);
            return;
        }
        if (activeCall == null || activeCall.isEmpty()
                || !words[0].equals(activeCall.toUpperCase(Locale.US))) {
            return;
        }
        count++;
        // A window that started before the last clear belongs to an earlier exchange.
        if (startMs <= 0L || startMs <= clearedMs) {
            startMs = time;
        }
        endMs = Math.max(endMs, time);
        String last = words[words.length - 1];
        if (last.equals("RRR") || last.equals("RR73") || last.equals("73")
                || (last.startsWith("R") && last.length() > 1
                        && (last.charAt(1) == '+' || last.charAt(1) == '-'))) {
            lastAckMs = Math.max(lastAckMs, time);
        }
    }

    public final synchronized void clear(long atMs) {
        clearedMs = atMs;
    }

    public final synchronized boolean isAcknowledged() {
        return lastAckMs > 0L && lastAckMs > clearedMs;
    }

    /**
     * True while the station's exchange with our call still runs past its CQ at cqStart: a reply
     * window opened at or after that CQ (and after the last clear), not yet acknowledged, whose
     * last message is less than two slots of mode old at now.
     */
    public final synchronized boolean isBlocking(long cqStart, long now, FtMode mode) {
        if (startMs <= 0L || startMs < cqStart || startMs <= clearedMs || isAcknowledged()) {
            return false;
        }
        return now - endMs < 2L * mode.slotMs;
    }
}

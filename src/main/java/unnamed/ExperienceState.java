package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * What the status panel shows of the operating session besides the QSO: whether RX audio runs, the
 * pending QSO draft, the stations heard, the cycle counts (a copy), whether TX was halted, a
 * one-line summary of these, and the heard stations whose QSO was suspended for review.
 */
public final class ExperienceState {
    public final RxAudioState rxAudio;
    public final DraftEntry draft;
    public final List heard;
    public final CycleStats stats;
    public final boolean halted;
    public final String summary;
    public final List<SuspendedItem> suspended;

    public ExperienceState(RxAudioState rxAudio, DraftEntry draft, List heard, CycleStats stats, boolean halted) {
        this.rxAudio = rxAudio;
        this.draft = draft;
        this.heard = heard == null ? new ArrayList() : heard;
        this.stats = stats == null ? new CycleStats() : stats.copy();
        this.halted = halted;
        this.summary = "rx:" + (rxAudio != null && rxAudio.running ? "running" : "stopped")
                + " heard:" + this.heard.size() + " halted:" + halted;
        this.suspended = suspendedOf(this.heard);
    }

    /**
     * The heard queue entries whose active exchange is SUSPENDED, each with the reason that
     * SessionAdapter.suspendExchange noted in its context ("Suspended: reason"), or "" without one.
     */
    public static List<SuspendedItem> suspendedOf(List heard) {
        ArrayList<SuspendedItem> items = new ArrayList<>();
        for (Object each : heard) {
            if (!(each instanceof RadioQso)) {
                continue;
            }
            RadioQso entry = (RadioQso) each;
            QsoSession2 exchange = entry.activeTransmission();
            if (exchange == null || exchange.state != ProgressState2.SUSPENDED) {
                continue;
            }
            String reason = "";
            for (int i = exchange.history.size() - 1; i >= 0; i--) {
                SpotRecord5 record = exchange.history.get(i);
                // History text is kept upper-cased (QsoSession2.normalize), so the prefix is matched
                // without regard to case.
                if (record.kind == LogChannel.CONTEXT && record.text != null
                        && record.text.regionMatches(true, 0, "Suspended: ", 0, "Suspended: ".length())) {
                    reason = record.text.substring("Suspended: ".length());
                    break;
                }
            }
            items.add(new SuspendedItem(entry.callsign, reason));
        }
        return items;
    }
}

package unnamed;

import app.belleto.app.Decoder;

import java.util.Locale;

/** Number lines of the diagnostics report. */
public final class NumberFormatting {
    private NumberFormatting() {
    }

    /**
     * One line of decode queue counters: windows rejected by the full queue, evicted by higher
     * priority work, superseded by a later pass, the drops since the last report (reset here, as
     * whoever reports them resets them) and in total, and how long ago the last drop was.
     */
    public static void appendDecoderStats(DiagnosticsReport report, DecoderStats stats) {
        Decoder decoder = stats == null ? null : stats.decoder();
        report.append3("Decode queue: ");
        if (decoder == null) {
            report.append3("not started\n");
            return;
        }
        long recent = decoder.droppedRecent.getAndSet(0L);
        long lastDrop = decoder.lastDropAt.get();
        report.append3(String.format(Locale.US,
                "rejected=%d evicted=%d superseded=%d dropped recent=%d total=%d last drop=%s",
                decoder.rejected.get(), decoder.evicted.get(), decoder.supersededCount.get(), recent,
                decoder.droppedTotal.get(),
                lastDrop == Long.MIN_VALUE ? "never"
                        : Math.max(0L, (Clock.nowMillis() - lastDrop) / 1000L) + "s ago"));
        report.append3("\n");
    }
}

package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The status panel's view of the station being worked at one moment: its call, grid and mode,
 * the dial frequency, the time and cycle index of the snapshot, and the TX cycle log entries of
 * that cycle (copied, so later log changes do not show here).
 */
public final class TargetInfo {
    public final String call;
    public final String grid;
    public final FtMode mode;
    public final long frequencyHz;
    public final long atMs;
    public final int cycle;
    public final List cycleEntries;

    private TargetInfo(String call, String grid, FtMode mode, long frequencyHz, long atMs, int cycle,
            List cycleEntries) {
        this.call = call;
        this.grid = grid;
        this.mode = mode;
        this.frequencyHz = frequencyHz;
        this.atMs = atMs;
        this.cycle = cycle;
        this.cycleEntries = cycleEntries;
    }

    /** Null text becomes empty and a null entry list an empty one. */
    public static TargetInfo of(String call, String grid, FtMode mode, long frequencyHz, long atMs, int cycle,
            List cycleEntries) {
        return new TargetInfo(call == null ? "" : call, grid == null ? "" : grid, mode, frequencyHz, atMs, cycle,
                cycleEntries == null ? Collections.EMPTY_LIST
                        : Collections.unmodifiableList(new ArrayList<>(cycleEntries)));
    }
}

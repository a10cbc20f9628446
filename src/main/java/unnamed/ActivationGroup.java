package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * One activation's log entries, with the distinct calls, bands and modes seen, and the time span.
 */
public final class ActivationGroup {
    /** Name of the activation, never null. */
    public final String name;
    /** Program of the activation; may be null. */
    public final ProgramId source;
    /** Program name resolved from source by ActivationPrograms, or a fallback. */
    public final String label;
    /** Note text of the activation, never null. */
    public final String notes;
    /** Log entries belonging to the activation. */
    public final ArrayList entries = new ArrayList<>();
    /** Distinct callsigns, bands and modes observed during the activation. */
    public final LinkedHashSet calls = new LinkedHashSet<>();
    /**
     * Holds resolved band names; empty names are never added.
     */
    public final LinkedHashSet grids = new LinkedHashSet<>();
    public final LinkedHashSet modes = new LinkedHashSet<>();
    /** Earliest and latest entry time. */
    public long firstTime = Long.MAX_VALUE;
    /**
     * Starting at Long.MAX_VALUE and 0 lets the first entry set both bounds. With no entries,
     * firstTime stays at Long.MAX_VALUE.
     */
    public long lastTime;

    public ActivationGroup(String name, ProgramId source, String notes) {
        this.name = name == null ? "" : name;
        this.source = source;
        ActivityMode program = ActivationPrograms.findByKey(source);
        // Falls back to the source id, or "Activation" when source is null.
        this.label = program == null
                ? (source == null ? "Activation" : source.id)
                : program.displayName;
        this.notes = notes == null ? "" : notes;
    }

    public final void addEntry(QsoRecord2 entry) {
        entries.add(entry);
        String call = entry.callsign;
        long qsoEpochUtcMillis = entry.timestamp;
        calls.add(call);
        if (!entry.resolvedBandName().isEmpty()) grids.add(entry.resolvedBandName());
        modes.add(entry.adifModeName());
        firstTime = Math.min(firstTime, qsoEpochUtcMillis);
        lastTime = Math.max(lastTime, qsoEpochUtcMillis);
        // Entries stay sorted after every add; each call re-sorts the whole list.
        entries.sort(new EntryComparator(10));
    }

    public ActivationGroup(Activation activation) {
        this(activation.name, activation.program, activation.notes);
        this.firstTime = activation.startTime;
        // An end time of 0 or less is replaced by the start time.
        this.lastTime = activation.endTime > 0 ? activation.endTime : activation.startTime;
    }
}

package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Flat, storable copy of a Activation; toSpec rebuilds the record from it.
 */
public final class ConfigSnapshot2 {
    public final String label; public final String type; public final String rawSpec; public final String entries;
    public final long timestamp; public final long period;
    public final boolean enabled; public final boolean persistent; public final boolean flagI; public final boolean flagJ; public final boolean flagK; public final boolean flagL; public final boolean flagM;
    public ConfigSnapshot2(String label, String type, String rawSpec, String entries, long timestamp, long period, boolean enabled, boolean persistent, boolean flagI, boolean flagJ, boolean flagK, boolean flagL, boolean flagM) { this.label=label; this.type=type; this.rawSpec=rawSpec; this.entries=entries; this.timestamp=timestamp; this.period=period; this.enabled=enabled; this.persistent=persistent; this.flagI=flagI; this.flagJ=flagJ; this.flagK=flagK; this.flagL=flagL; this.flagM=flagM; }
    /**
     * A null record is replaced by the empty record, and a missing program is stored as an empty
     * string. flagM is always written as false. The flags are stored in the order toSpec reads
     * them back: flagI, flagK and flagL are the three upload flags, flagJ whether QRZ was chosen.
     */
    public static ConfigSnapshot2 fromSpec(Activation d) { Activation n = d != null ? d : Activation.empty(); ProgramId p = n.program; return new ConfigSnapshot2(n.id, n.type.name(), p == null ? "" : p.id, n.reference, n.startAt, n.endAt, n.isEnabled(), n.comment, n.flags.transmitting, n.qrzSet, n.flags.receiving, n.flags.armed, false); }
    public Activation toSpec() {
        ProgramId p;
        try {
            // An unparseable spec is not an error; the record is rebuilt without a program.
            p = ProgramId.of(this.rawSpec);
        } catch (IllegalArgumentException ignored) {
            p = null;
        }
        if (p == null) return new Activation(this.label, MessageMode.parse(this.type), this.entries, this.timestamp, this.period, this.persistent, this.flagI, this.flagJ);
        // Each parsed callsign becomes a legacy reference, numbered from 0 in list order.
        List<ActivationReference> references = new ArrayList<>(); int index = 0; for (Object call : OperatorUtils.parseCallsigns(this.entries)) references.add(ActivationReference.legacySession(index++, p, (String) call));
        return new Activation(this.label, p, references, this.timestamp, this.period, this.persistent, new StatusFlags(this.flagI, this.flagK, this.flagL), this.flagJ);
    }
    public Activation toSpecWithRouting(List<ClubLogEntry> entries) {
        ProgramId p;
        try {
            p = ProgramId.of(this.rawSpec);
        } catch (IllegalArgumentException ignored) {
            p = null;
        }
        if (p == null || entries == null || entries.isEmpty()) return toSpec();
        List<ActivationReference> references = new ArrayList<>();
        // Null entries, and entries whose toModel gives null, are skipped.
        for (ClubLogEntry entry : entries) { ActivationReference reference = entry != null ? entry.toModel() : null; if (reference != null) references.add(reference); }
        return references.isEmpty() ? toSpec() : new Activation(this.label, p, references, this.timestamp, this.period, this.persistent, new StatusFlags(this.flagI, this.flagK, this.flagL), this.flagJ);
    }
}

package unnamed;

import java.util.LinkedHashMap;

/**
 * What the manual QSO form holds, as saved across a recreation: the station it was opened for,
 * every field as typed (text fields stay text, so a half-typed value survives), and which fields
 * the operator edited by hand, since an edited field is no longer filled in automatically.
 */
public final class ManualQsoForm {
    public final StationContext station;
    public final String submissionId;
    public final String callsign;
    public final String startDate;
    public final String startTime;
    public final String endDate;
    public final String endTime;
    public final RadioMode mode;
    public final Band band;
    public final String frequency;
    public final String grid;
    public final String sent;
    public final String received;
    public final String contactState;
    public final String contactCountry;
    public final String contactDxcc;
    public final String contactCounty;
    /** The activation reference typed for each program, in the order the programs were added. */
    public final LinkedHashMap programReferences;
    public final boolean sentEdited;
    public final boolean receivedEdited;
    public final boolean endEdited;
    public final boolean stateEdited;
    public final boolean startEdited;

    public ManualQsoForm(StationContext station, String submissionId, String callsign, String startDate,
            String startTime, String endDate, String endTime, RadioMode mode, Band band, String frequency,
            String grid, String sent, String received, String contactState, String contactCountry,
            String contactDxcc, String contactCounty, LinkedHashMap<ProgramId, String> programReferences,
            boolean sentEdited, boolean receivedEdited, boolean endEdited, boolean stateEdited,
            boolean startEdited) {
        this.station = station;
        this.submissionId = submissionId;
        this.callsign = callsign;
        this.startDate = startDate;
        this.startTime = startTime;
        this.endDate = endDate;
        this.endTime = endTime;
        this.mode = mode;
        this.band = band;
        this.frequency = frequency;
        this.grid = grid;
        this.sent = sent;
        this.received = received;
        this.contactState = contactState;
        this.contactCountry = contactCountry;
        this.contactDxcc = contactDxcc;
        this.contactCounty = contactCounty;
        // A copy, so later edits to the caller's map do not change this snapshot.
        this.programReferences = new LinkedHashMap<>(programReferences);
        this.sentEdited = sentEdited;
        this.receivedEdited = receivedEdited;
        this.endEdited = endEdited;
        this.stateEdited = stateEdited;
        this.startEdited = startEdited;
    }
}

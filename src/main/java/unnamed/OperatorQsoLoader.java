/*
 * Reads every stored contact whose start time falls in a half-open millisecond window from the
 * operator_qsos table and returns them as a list of StoredQso. execute prepares one query on the
 * given connection, binds the two bounds and resolves every column index by name. It then steps
 * through the rows, copying each column into a new StoredQso. Rows come back ordered by start time
 * and then id, and the statement is closed on every exit, including when a lookup or read throws.
 */
package unnamed;

import java.util.ArrayList;

public final class OperatorQsoLoader implements Executable {
    public final long startMillis;
    public final long endMillis;

    /**
     * The bounds are used as given; a start at or after end matches nothing and yields an empty
     * list.
     */
    public OperatorQsoLoader(long startMillis, long endMillis) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    @Override
    public final Object execute(Object connectionObject) {
        SqlConnection connection = (SqlConnection)connectionObject;
        // The lower bound is inclusive and the upper exclusive, so adjacent windows such as 0 to
        // 1000 and 1000 to 2000 never both return a contact starting at 1000. Ordering by id after
        // the start time keeps contacts with equal start times in a fixed order.
        SqlStatement st = connection.prepare(
                "SELECT * FROM operator_qsos WHERE qsoStartMillis >= ? AND qsoStartMillis < ? ORDER BY qsoStartMillis, id");
        try {
            // Parameter positions are 1-based and match the two placeholders in order.
            st.bindLong(1, this.startMillis);
            st.bindLong(2, this.endMillis);
            // Column positions are resolved by name once, before the loop, so the query's column
            // order can change without touching the row mapping below.
            int colId = BelletoUtils.getColumnIndexOrThrow(st, "id");
            int colImportIdentity = BelletoUtils.getColumnIndexOrThrow(st, "importIdentity");
            int colCallsign = BelletoUtils.getColumnIndexOrThrow(st, "callsign");
            int colStart = BelletoUtils.getColumnIndexOrThrow(st, "qsoStartMillis");
            int colEnd = BelletoUtils.getColumnIndexOrThrow(st, "qsoEndMillis");
            int colContactEstablished = BelletoUtils.getColumnIndexOrThrow(st, "contactEstablishedMillis");
            int colContactTimeSource = BelletoUtils.getColumnIndexOrThrow(st, "contactTimeSource");
            int colMode = BelletoUtils.getColumnIndexOrThrow(st, "mode");
            int colAdifMode = BelletoUtils.getColumnIndexOrThrow(st, "adifMode");
            int colAdifSubmode = BelletoUtils.getColumnIndexOrThrow(st, "adifSubmode");
            int colLoggedBand = BelletoUtils.getColumnIndexOrThrow(st, "loggedBand");
            int colBand = BelletoUtils.getColumnIndexOrThrow(st, "band");
            int colFrequencyHz = BelletoUtils.getColumnIndexOrThrow(st, "frequencyHz");
            int colGridSquare = BelletoUtils.getColumnIndexOrThrow(st, "gridSquare");
            int colMyGridSquare = BelletoUtils.getColumnIndexOrThrow(st, "myGridSquare");
            int colRstSent = BelletoUtils.getColumnIndexOrThrow(st, "rstSent");
            int colRstReceived = BelletoUtils.getColumnIndexOrThrow(st, "rstReceived");
            int colContactState = BelletoUtils.getColumnIndexOrThrow(st, "contactState");
            int colContactCounty = BelletoUtils.getColumnIndexOrThrow(st, "contactCounty");
            int colContactCountry = BelletoUtils.getColumnIndexOrThrow(st, "contactCountry");
            int colContactDxcc = BelletoUtils.getColumnIndexOrThrow(st, "contactDxcc");
            int colStationCallsign = BelletoUtils.getColumnIndexOrThrow(st, "stationCallsign");
            int colTheirPotaPark = BelletoUtils.getColumnIndexOrThrow(st, "theirPotaPark");
            int colTheirPotaActivator = BelletoUtils.getColumnIndexOrThrow(st, "theirPotaActivator");
            int colActivityKind = BelletoUtils.getColumnIndexOrThrow(st, "activityKind");
            int colActivitySessionId = BelletoUtils.getColumnIndexOrThrow(st, "activitySessionId");
            int colMyActivityReference = BelletoUtils.getColumnIndexOrThrow(st, "myActivityReference");
            int colMyPotaLocation = BelletoUtils.getColumnIndexOrThrow(st, "myPotaLocation");
            int colTheirSotaSummit = BelletoUtils.getColumnIndexOrThrow(st, "theirSotaSummit");
            int colTheirPotaLocation = BelletoUtils.getColumnIndexOrThrow(st, "theirPotaLocation");
            int colTheirSotaActivator = BelletoUtils.getColumnIndexOrThrow(st, "theirSotaActivator");
            int colIncludePotaReferenceInComment = BelletoUtils.getColumnIndexOrThrow(st, "includePotaReferenceInComment");
            int colImported = BelletoUtils.getColumnIndexOrThrow(st, "imported");
            int colLocalCommitMillis = BelletoUtils.getColumnIndexOrThrow(st, "localCommitMillis");
            ArrayList<StoredQso> rows = new ArrayList<StoredQso>();
            // step advances one row and returns false when none remain; an empty result leaves
            // rows empty rather than null.
            while (st.step()) {
                // Each text column is checked with isNull first so an SQL NULL becomes a Java
                // null.
                String id = st.isNull(colId) ? null : st.getText(colId);
                String importIdentity = st.isNull(colImportIdentity) ? null : st.getText(colImportIdentity);
                String callsign = st.isNull(colCallsign) ? null : st.getText(colCallsign);
                // Time and frequency columns are read straight as longs with no null check.
                long start = st.getLong(colStart);
                long end = st.getLong(colEnd);
                long contactEstablished = st.getLong(colContactEstablished);
                String contactTimeSource = st.isNull(colContactTimeSource) ? null : st.getText(colContactTimeSource);
                String mode = st.isNull(colMode) ? null : st.getText(colMode);
                String adifMode = st.isNull(colAdifMode) ? null : st.getText(colAdifMode);
                String adifSubmode = st.isNull(colAdifSubmode) ? null : st.getText(colAdifSubmode);
                String loggedBand = st.isNull(colLoggedBand) ? null : st.getText(colLoggedBand);
                String band = st.isNull(colBand) ? null : st.getText(colBand);
                long frequencyHz = st.getLong(colFrequencyHz);
                String gridSquare = st.isNull(colGridSquare) ? null : st.getText(colGridSquare);
                String myGridSquare = st.isNull(colMyGridSquare) ? null : st.getText(colMyGridSquare);
                String rstSent = st.isNull(colRstSent) ? null : st.getText(colRstSent);
                String rstReceived = st.isNull(colRstReceived) ? null : st.getText(colRstReceived);
                String contactState = st.isNull(colContactState) ? null : st.getText(colContactState);
                String contactCounty = st.isNull(colContactCounty) ? null : st.getText(colContactCounty);
                String contactCountry = st.isNull(colContactCountry) ? null : st.getText(colContactCountry);
                String contactDxcc = st.isNull(colContactDxcc) ? null : st.getText(colContactDxcc);
                String stationCallsign = st.isNull(colStationCallsign) ? null : st.getText(colStationCallsign);
                String theirPotaPark = st.isNull(colTheirPotaPark) ? null : st.getText(colTheirPotaPark);
                // Flags are stored as integers and only the low 32 bits are tested after the int
                // cast: 1 gives true, 0 gives false, and 4294967296 casts to 0 and gives false.
                boolean theirPotaActivator = (int) st.getLong(colTheirPotaActivator) != 0;
                String activityKind = st.isNull(colActivityKind) ? null : st.getText(colActivityKind);
                String activitySessionId = st.isNull(colActivitySessionId) ? null : st.getText(colActivitySessionId);
                String myActivityReference = st.isNull(colMyActivityReference) ? null : st.getText(colMyActivityReference);
                String myPotaLocation = st.isNull(colMyPotaLocation) ? null : st.getText(colMyPotaLocation);
                String theirSotaSummit = st.isNull(colTheirSotaSummit) ? null : st.getText(colTheirSotaSummit);
                String theirPotaLocation = st.isNull(colTheirPotaLocation) ? null : st.getText(colTheirPotaLocation);
                boolean theirSotaActivator = (int) st.getLong(colTheirSotaActivator) != 0;
                boolean includePotaReference = (int) st.getLong(colIncludePotaReferenceInComment) != 0;
                boolean imported = (int) st.getLong(colImported) != 0;
                long lastCommitMillis = st.getLong(colLocalCommitMillis);
                // The constructor takes its arguments in a different order from the columns:
                // contactEstablished, contactTimeSource, adifMode, adifSubmode, loggedBand and
                // contactCounty come last. Any new field must be placed by the constructor's
                // order, not the query's.
                rows.add(new StoredQso(id, importIdentity, callsign, start, end, mode, band, frequencyHz, gridSquare, myGridSquare, rstSent, rstReceived, contactState, contactCountry, contactDxcc, stationCallsign, theirPotaPark, theirPotaActivator,
                        activityKind, activitySessionId, myActivityReference, myPotaLocation, theirSotaSummit, theirPotaLocation, theirSotaActivator, includePotaReference, imported, lastCommitMillis, contactEstablished, contactTimeSource, adifMode, adifSubmode, loggedBand, contactCounty));
            }
            ArrayList<StoredQso> arrayList = rows;
            return arrayList;
        }
        finally {
            // Closing runs after the return value is computed and also when any step above throws.
            st.close();
        }
    }
}

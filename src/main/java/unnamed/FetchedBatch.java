package unnamed;

import java.util.ArrayList;
import java.util.Map;

/**
 * A fetched page of history with its duplicates merged: the records kept, their raw source rows
 * and the remote values read back for each (the three lists run in parallel), and how many
 * duplicates were dropped.
 */
public final class FetchedBatch {
    public final ArrayList<CaseInsensitiveFields> records;
    public final ArrayList<CaseInsensitiveFields> rawRecords;
    public final ArrayList<Map<String, String>> remoteValues;
    public final int duplicateCount;

    public FetchedBatch(ArrayList<CaseInsensitiveFields> records, ArrayList<CaseInsensitiveFields> rawRecords,
                        ArrayList<Map<String, String>> remoteValues, int duplicateCount) {
        this.records = records;
        this.rawRecords = rawRecords;
        this.remoteValues = remoteValues;
        this.duplicateCount = duplicateCount;
    }
}

package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One record of an ADIF import while it is read: its number in the file (from 1), its fields by
 * upper-cased name in file order, and the errors found in it. The parser caps both lists.
 */
public final class EntryStore {
    public final int recordNumber;
    public final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
    public final ArrayList<String> errors = new ArrayList<>();

    public EntryStore(int recordNumber) {
        this.recordNumber = recordNumber;
    }
}

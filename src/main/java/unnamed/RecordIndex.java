package unnamed;

import java.util.ArrayList;

/** Finds the logbook entries that belong with an activation record, in logbook order. */
public interface RecordIndex {
    ArrayList relatedEntries(Activation record);
}

/*
 * Pairs a command with parallel arrays of ids and names and derives a set that holds at most one
 * name. Construction fails on any null argument or on arrays of unequal length.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public final class CallSignature {
    public final RoomTableObserver command;
    public final int[] ids;
    public final String[] names;
    public final Set nameSet;

    public CallSignature(RoomTableObserver command, int[] ids, String[] names) {
        // Calling getClass() on each argument makes a null throw NullPointerException before any
        // field is assigned.
        command.getClass();
        ids.getClass();
        names.getClass();

        this.command = command;
        this.ids = ids;
        this.names = names;

        // Each id must pair with the name at the same index; for example, 2 ids and 3 names fail
        // here.
        if (!(ids.length == names.length)) {
           SpotClient.raiseStateMessage("Check failed.");
           throw null;
        }
        Set set;
        // With no names, the shared empty set is used instead of building a new one.
        if (names.length == 0) {
            set = EmptySets.EMPTY;
        } else {
            // only the first name is kept
            set = Collections.singleton(names[0]);
            set.getClass();
        }
        this.nameSet = set;
    }
}

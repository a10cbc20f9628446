package unnamed;

import java.util.ArrayList;

/**
 * The QSO events read from the logbook since a point in time, oldest first. Without a database
 * the logbook hands out an empty one.
 */
public class EventList extends ArrayList<Object> {

    public EventList(int initialCapacity) {
        super(initialCapacity);
    }
}

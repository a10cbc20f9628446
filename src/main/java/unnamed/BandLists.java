package unnamed;

import java.util.ArrayList;

/**
 * The three band lists a radio session keeps: from the settings, from the current session, and
 * from the cache of what the radio reported. Readers copy each list under this object's monitor.
 */
public final class BandLists {
    public final ArrayList settings = new ArrayList<>();
    public final ArrayList session = new ArrayList<>();
    public final ArrayList cache = new ArrayList<>();
}

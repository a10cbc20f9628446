package unnamed;

/** A station heard lately that has gone stale or QRT, named by its callsign. */
public class ActiveStation {
    public final String name;

    public ActiveStation(String name) {
        this.name = name;
    }
}

package unnamed;

/** A callsign lookup service; the listener hears the result or the failure. */
public interface QrzLookup {
    void lookup(String callsign, LookupListener listener);
}

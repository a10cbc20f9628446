package unnamed;

/** Takes a position fix chosen for an activation. */
public interface FixConsumer {
    void accept(LatLon fix);
}

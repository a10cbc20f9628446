package unnamed;

/** Gives the latest position fix, or null when none is known. */
public interface FixSupplier {
    LatLon get();
}

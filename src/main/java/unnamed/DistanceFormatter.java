package unnamed;

/** Formats a distance in kilometres in the operator's chosen units. */
public interface DistanceFormatter {
    String format(double kilometres);
}

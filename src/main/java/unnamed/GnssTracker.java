package unnamed;

public class GnssTracker {
}

package unnamed;

public class BandTracker {
}

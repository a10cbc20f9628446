package unnamed;

public class GnssMonitor {
}

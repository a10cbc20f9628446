package unnamed;

public class ClippingMonitor {
}

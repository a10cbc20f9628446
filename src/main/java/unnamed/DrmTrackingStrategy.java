package unnamed;

public class DrmTrackingStrategy {
}

package unnamed;

/**
 * The pair DeviceController's default run reads to release a TX reservation that never went on
 * air: the radio session whose connection mode it checks (collaborator) and the TX coordinator
 * that says whether the reservation was keyed (context).
 */
public class DrmTrackingStrategy {
    public Object collaborator;
    public Object context;
}

package unnamed;

/** A CAT request run on the radio's worker thread. */
public interface DeviceTask extends Runnable {
}

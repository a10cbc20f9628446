package unnamed;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * The radio side of one SWR sweep: the service host whose controller talks to the radio, the USB
 * device and CAT protocol the sweep tunes and reads through, and the carrier players that key the
 * test carrier at each point.
 */
public final class SweepSession {
    public final ServiceHost host;
    public final SweepCarrierPlayer[] carriers;
    public final UsbDevice device;
    public final RadioSession4 protocol;

    public SweepSession(ServiceHost host, SweepCarrierPlayer[] carriers, UsbDevice device, RadioSession4 protocol) {
        this.host = host;
        this.carriers = carriers;
        this.device = device;
        this.protocol = protocol;
    }

    /**
     * Starts every carrier player. A player that cannot verify its start (no transmit path, or the
     * start was not confirmed) fails the point, so no reading is taken without a carrier.
     */
    public void startCarrier() throws IOException {
        for (SweepCarrierPlayer carrier : carriers) {
            if (carrier != null && carrier.startCarrier() == null) {
                throw new IOException("Sweep carrier did not start.");
            }
        }
    }

    /** Stops every carrier player; the first failure is thrown with later ones suppressed. */
    public void stopCarrier() throws Exception {
        Exception failure = ServiceHost.stopAll(carriers);
        if (failure != null) {
            throw failure;
        }
    }
}

package unnamed;

import java.io.IOException;

/**
 * CAT commands the radio setup panel sends itself. The panel's RF power change reaches rfPower
 * only after the model, lock, pending and readback checks have passed, and treats whatever follows
 * the call as unreachable: the write never completes, it always ends in the IOException that the
 * panel shows as the adjustment's failure. The readback (RfPowerTask) stays the only RF power
 * path to the radio.
 */
public final class RadioCommands {

    private RadioCommands() {
    }

    public static void rfPower(RigModel model, Band band) throws IOException {
        throw new IOException("RF power cannot be set from the app on " + model.label
                + (band != null ? " (" + band.label + ")" : "") + "; change it on the radio, then refresh the readback.");
    }
}

package unnamed;

import java.io.IOException;

/**
 * Maps an opcode to one radio call. Several opcodes make the same call, so each call site keeps
 * its own number. Any opcode not listed keys the transmitter.
 */
public final class DeviceCommand implements ThrowingFunction {
    public final int opcode;
    public final RadioSession4 target;

    public DeviceCommand(RadioSession4 target, int opcode) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public final Object apply(RuntimeServiceHub hub) throws IOException {
        int opcode = this.opcode;
        RadioSession4 target = this.target;
        // The tune session's calls: readStatus() is the meter reading, readRadioName() starts the
        // Tune (keys the transmitter) and returns the radio's receipt, onTuneComplete() marks the
        // observed return to receive, restoreState() the restore report, and close() restores the
        // radio (unkeys it) and fails when that was incomplete.
        switch (opcode) {
            case 0: return target.readStatus();
            case 1: return target.readStatus();
            case 2: target.onTuneComplete(); return null;
            case 3: return target.readRadioName();
            case 4: return target.getSwrSweepProfile();
            case 5: return target.restoreState();
            case 6: target.close(); return null;
            case 7: target.close(); return null;
            case 8: return target.readStatus();
            case 9: target.close(); return null;
            case 10: return target.readRadioName();
            case 11: target.close(); return null;
            default: return target.readRadioName();
        }
    }
}

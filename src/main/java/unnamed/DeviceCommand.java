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
        switch (opcode) {
            case 0: return target.status();
            case 1: return target.status();
            case 2: target.reset(); return null;
            case 3: return target.keyTransmitter();
            case 4: return target.settings();
            case 5: return target.measurement();
            case 6: return target.unkeyTransmitter();
            case 7: return target.unkeyTransmitter();
            case 8: return target.status();
            case 9: return target.unkeyTransmitter();
            case 10: return target.keyTransmitter();
            case 11: return target.unkeyTransmitter();
            default: return target.keyTransmitter();
        }
    }
}

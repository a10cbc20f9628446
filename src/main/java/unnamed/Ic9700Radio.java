/*
 * Adapts the CivRadio base to one model by fixing its band list, audio command arrays, per-band
 * power scaling, sweep durations and session-start controls. beginSession writes two receiver
 * controls and then runs onSessionStart's write-and-verify step. getExtraStatus and onCommandStart
 * later read those controls back and expect zero.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class Ic9700Radio extends CivRadio {
    public static final int[] primaryCommands = new int[]{0x1A, 0x05, 0x01, 0x06};
    public static final int[] secondaryCommands = new int[]{0x1A, 0x05, 0x01, 0x13};

    public static final List<Band> bandList = Arrays.asList(
            Band.B2,
            Band.B70CM,
            Band.B23CM
    );

    public Ic9700Radio(UsbCatPort comm, int address) {
        super(comm, RigModel.IC9700, "IC9700", address,
                new int[]{0x1A, 0x05, 0x01, 0x16});
    }

    @Override
    public final double rawPowerToWatts(int rawPower) {
        // The power ceiling depends on the last frequency: 100 below 400 MHz, 75 from 400 MHz up
        // to 1 GHz, and 10 from 1 GHz; at 435 MHz, for example, the raw value scales against 75.
        double maxPower = 100.00;
        if (lastFrequency >= 1_000_000_000L) {
            maxPower = 10.00;
        } else if (lastFrequency >= 400_000_000L) {
            maxPower = 75.00;
        }
        return CallsignFormatter.scaleRawPower(maxPower, rawPower);
    }

    @Override
    public final int[] audioOutputCommand() {
        return primaryCommands;
    }

    @Override
    public final void onSessionStart() {
        link.send(900, 0x07, 0xD0);
        int mainRx = readReceiverControl(0x07, 0xD2);
        // A nonzero readback is only logged, so session start goes on.
        if (mainRx != 0) {
            Log3.logError("IC-9700 MAIN receiver selection did not verify.");
        }
    }

    @Override
    public final void beginSession() {
        // This control and the one written last are the two that getExtraStatus reads back and
        // requires to be zero.
        setReceiverControl(0x16, 0x5A);
        onSessionStart();
        link.send(900, 0x0F, 0x10);
        setReceiverControl(0x1A, 0x05, 0x01, 0x05);
    }

    @Override
    public final List<Band> getSupportedBands() {
        return bandList;
    }

    @Override
    public final boolean supportsSecondaryXit() {
        return false;
    }

    @Override
    public final int getDataModSource() {
        return 3;
    }

    @Override
    public final int[] audioInputCommand() {
        return secondaryCommands;
    }

    @Override
    public final void onTransmitStart() {
        RadioStatus2 state = readState(false);
        // A failed state read is reported through SpotClient.raiseIo with the verification
        // message.
        if (!state.hasNoError()) {
            SpotClient.raiseIo("IC-9700 MAIN transmit blocked: ".concat(state.verification.message));
        }
    }

    @Override
    public final RigModel modelForId(int id) {
        // Only ID 0xA2 maps to this model; any other ID gives UNKNOWN.
        if (id == 0xA2) {
            return RigModel.IC9700;
        }
        return RigModel.UNKNOWN;
    }

    @Override
    public final String getExtraStatus() {
        // Returns the first failing check's message; an empty string means both controls read back
        // zero.
        int sat = readReceiverControl(0x16, 0x5A);
        if (sat != 0)
            return "IC-9700 satellite mode must be off";
        int input = readReceiverControl(0x1A, 0x05, 0x01, 0x05);
        if (input != 0)
            return "IC-9700 USB output must be AF";
        return "";
    }

    @Override
    public final void onCommandStart() {
        int sat = readReceiverControl(0x16, 0x5A);
        if (sat != 0)
            Log3.logError("IC-9700 frequency control requires satellite mode off.");
    }

    @Override
    public final RadioSession4 startTune(int stepIndex, Band band) {
        // Step 3 first checks the band with IcomRadio.requireTuneBand; otherwise both branches
        // build the same plan, using 500 for 23cm, 180 for 70cm and 60 for any other band.
        if (stepIndex == 3) {
            IcomRadio.requireTuneBand(this, band);
            return buildSweepPlan(3,
                    band,
                    band == Band.B23CM
                            ? 500L
                            : band == Band.B70CM ? 180L : 60L,
                    "independent 144, 430, and 1200 MHz reduced-power/SWR qualification",
                    3);
        }
        return buildSweepPlan(stepIndex,
                band,
                band == Band.B23CM
                        ? 500L
                        : band == Band.B70CM ? 180L : 60L,
                "independent 144, 430, and 1200 MHz reduced-power/SWR qualification",
                3);
    }
}

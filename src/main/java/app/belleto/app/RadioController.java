package app.belleto.app;

import java.io.IOException;
import java.util.List;

/** Runtime model boundary for a controlled radio. */
interface RadioController {
    /**
     * The label of this model appears in the default unsupported-operation messages below.
     */
    RadioModel model();

    /** Capability declarations for this model. */
    RadioCapabilities capabilities();

    /** Read the full radio identity together with its status. */
    RadioStatus readIdentityAndStatus() throws IOException;

    /** Read the lightweight frequency/mode/PTT/band state used after connection. */
    RadioStatus readOperatingStatus(boolean transmitting) throws IOException;

    /** Read transmit telemetry. */
    RadioTxTelemetry readTransmitTelemetry() throws IOException;

    /** Enter the model's SWR-tune operation; unsupported by default. */
    default String enterSwrTune(String firmware) throws IOException {
        // Models without SWR Tune inherit this. Callers get an IOException, the same type as
        // transport failures, so they cannot tell the two apart by type.
        throw new IOException(model().label + " does not support SWR Tune.");
    }

    /** Leave the model's SWR-tune operation; unsupported by default. */
    default String exitSwrTune() throws IOException {
        throw new IOException(model().label + " does not support SWR Tune.");
    }

    /** Setup for the transport; returns a short diagnostic. */
    String initialize(RadioStatus currentStatus) throws IOException;

    /** Start transmitting; returns a short diagnostic. */
    String beginTransmit() throws IOException;

    /** Stop transmitting; returns a short diagnostic. */
    String endTransmit() throws IOException;

    /** Set the radio frequency. */
    String setFrequency(long frequencyHz) throws IOException;

    /** Return the bands selectable for the given operating frequency. */
    List<RadioBand> supportedBands(long frequencyHz) throws IOException;
}

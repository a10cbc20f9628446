/*
 * Operations a connected radio offers: state, name, frequency read and seek, power, and meter
 * readings.
 */
package unnamed;

import java.io.IOException;

public interface RadioPort {

    RadioStatus2 getState();

    String readRadioName() throws IOException;

    SpotSupport readFrequencyState() throws IOException;

    SpotSupport seekTo(long frequencyHz) throws IOException;

    int setPower(int powerRaw) throws IOException;

    int getCount();

    MeterReadings readNext() throws IOException;

    int computeCode(boolean transmitting);
}

package unnamed;

import java.io.IOException;

/**
 * The rig commands a radio session forwards to its CAT or CI-V backend: state and mode readback,
 * tuning, keying, levels and the antenna tuner.
 */
public interface ResponseBodyReader {
    RadioStatus2 readStatus() throws IOException;

    CommandResult setFrequency(long frequencyHz) throws IOException;

    CommandResult refresh() throws IOException;

    int setTransmit(boolean keyed);

    String readMode() throws IOException;

    LikelihoodProfile capabilities();

    int level();

    int setRfPower(int power) throws IOException;

    CommandResult tune() throws IOException;

    String modelDescription();
}

package unnamed;

import java.io.IOException;

/** A CI-V radio as a radio session drives it. */
public interface IcomBackend {
    RadioStatus2 queryStatus() throws IOException;

    CommandResult tuneTo(long frequencyHz) throws IOException;

    int keyTransmitter(boolean keyed);

    LikelihoodProfile loadCapabilities(boolean refresh);

    int currentLevel();

    CommandResult startTuner() throws IOException;

    String modelName();
}

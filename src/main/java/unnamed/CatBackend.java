package unnamed;

import java.io.IOException;

/** An ASCII-command CAT radio as a radio session drives it. */
public interface CatBackend {
    RadioStatus2 queryStatus() throws IOException;

    CommandResult tuneTo(long frequencyHz) throws IOException;

    CommandResult refreshState() throws IOException;

    int keyTransmitter(boolean keyed);

    String queryMode() throws IOException;

    LikelihoodProfile loadCapabilities(boolean refresh);

    int currentLevel();

    /** Writes a level through the given command codes and returns the level the radio took. */
    int writeLevel(int[] command, int value, String label) throws IOException;
}

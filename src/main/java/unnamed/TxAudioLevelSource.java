package unnamed;

import java.io.IOException;

/** Transmit audio level access; rigs without USB transmit audio control keep the failing defaults. */
public interface TxAudioLevelSource {
    RigModel getRigInfo();

    /**
     * Both defaults always throw, naming the rig label. Rigs with USB transmit audio level control
     * override both.
     */
    default int setTxAudioLevel(int v3RawTxAudioLevel) throws IOException {
        throw new IOException(getRigInfo().label
                .concat(" does not expose USB transmit audio level."));
    }

    default int getTxAudioLevel() throws IOException {
        throw new IOException(getRigInfo().label
                .concat(" does not expose USB transmit audio level."));
    }
}

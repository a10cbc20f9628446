package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The waveform gateway of a QSO transmission: the prepared frame whose audio is being built
 * (current), the one whose audio is ready and waits for its slot (pending), and the last prepared
 * QSO that was asked for. current, pending and stopped are read and moved under this object's
 * monitor; canceled and lastRequest can be read without it.
 */
public final class BufferedKlinkAssembler {
    public final AtomicBoolean canceled = new AtomicBoolean();
    public final AtomicReference<PreparedQso> lastRequest = new AtomicReference<>();
    public boolean stopped;
    public PairKey current;
    public PairKey pending;
}

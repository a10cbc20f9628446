package unnamed;

import java.io.IOException;

/**
 * Keying was refused because the transmission's timing no longer holds: its PTT timing permit
 * expired before the radio could be keyed. Like the other keying refusals it is an I/O failure of
 * the transmit path.
 */
public final class TxTimingException extends IOException {
    public TxTimingException(String message) {
        super(message);
    }
}

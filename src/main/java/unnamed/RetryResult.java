package unnamed;

import java.io.IOException;

/**
 * A CAT read was not made because the radio left the state it was asked in (another session
 * generation, not in RX, keyed or transmitting, or another station called): the caller may ask
 * again once the radio is back in that state.
 */
public final class RetryResult extends IOException {
    public RetryResult() {
        super("Radio state changed before the CAT read; retry when the radio is back in RX.");
    }
}

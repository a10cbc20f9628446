/*
 * An IOException for a radio that answered the frequency query at the default speed and address
 * but not the Read ID command; its message carries the reported frequency and it wraps the
 * underlying failure.
 */
package unnamed;

import java.io.IOException;

public final class CivNoReadIdException extends IOException {
    public CivNoReadIdException(long frequency, IOException cause) {
        super("CI-V responded at the IC-718 default 19200 baud/address 5E with command 03 "
                + "frequency " + frequency + " Hz, but did not answer command 19 00. This is "
                + "consistent with an older IC-718 CI-V implementation that lacks Read ID; "
                + "model control remains disabled.", cause);
    }

}

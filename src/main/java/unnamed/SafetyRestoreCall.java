/*
 * Tunes the runtime's BandTuner to source's band, using the request and the device's fallback
 * mode. Mode 0 returns the resulting session as it is. Any other mode runs a safety check. A
 * required confirmation becomes a TuneRestriction. Otherwise, the session's capabilities are read
 * and its state is restored, and the capabilities are returned only if the restore reports
 * complete.
 */
package unnamed;

import java.io.IOException;

public final class SafetyRestoreCall implements ThrowingFunction {

    public final int mode;
    public final Geography source;
    public final Band request;

    public SafetyRestoreCall(Geography source, Band request, int mode) {
        this.mode = mode;
        this.source = source;
        this.request = request;
    }

    @Override
    public final Object apply(RuntimeServiceHub runtime) throws IOException {
        RadioSession4 session;
        int mode = this.mode;
        Band request = this.request;
        Geography source = this.source;
        switch (mode) {
            case 0:
                int bandCode = source.id;
                TuneOptions fallbackMode = ((RadioAudioDevice) source.device).getFallbackMode();
                session = ((BandTuner) runtime.target).tuneBand(bandCode, request, fallbackMode);
                return session;
            default:
                int bandCode2 = source.id;
                try {
                    TuneOptions fallbackMode2 = ((RadioAudioDevice) source.device).getFallbackMode();
                    session = ((BandTuner) runtime.target).tuneBand(bandCode2, request, fallbackMode2);
                } catch (ConfirmationRequiredException e) {
                    String reason = ((Throwable) e).getMessage();
                    // A required confirmation is not propagated. It becomes a TuneRestriction
                    // carrying the exception message.
                    return new TuneRestriction(2, 4, reason);
                }
                // Capabilities are read before restoreState is called.
                TuneRestriction status = session.getCapabilities();
                RadioStatusReport state = session.restoreState();
                if (!state.isComplete()) {
                    // An incomplete restore goes to throwIo with the band code's label and the
                    // state summary; the null return comes after that call.
                    NetworkGateway.throwIo(EnumCodes.scanModeLabel(bandCode2), " safety check could not restore the radio: ", state.summary());
                    return null;
                } else {
                    return status;
                }
        }
    }
}

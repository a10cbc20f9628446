package unnamed;

/**
 * The POTA spotter of the running activity: {@link #client} posts spots and QRTs to the POTA spot
 * service, {@link #state} is the arming state the operating screen shows and changes.
 */
public final class PotaSpotter implements AutoCloseable {
    /** The comment carried by spots the spotter posts on its own. */
    public static final String AUTO_SPOT_COMMENT = "automatic activation spot";

    public final PotaAutoSpotter client;
    public final PotaSpotState state;

    public PotaSpotter(PotaAutoSpotter client, PotaSpotState state) {
        this.client = client;
        this.state = state;
    }

    /**
     * The spot for a POTA activation at the given dial frequency and mode, or null when qso is not
     * a POTA activation with a park reference or no callsign is set. Only the first callsign of a
     * list is used.
     */
    public static PotaSpot buildSpot(Activation qso, String callsign, long frequencyHz, String mode) {
        if (qso == null || !qso.hasPotaReference()) {
            return null;
        }
        String reference = potaReference(qso);
        String activator = OperatorUtils.firstCallsign(callsign);
        if (reference.isEmpty() || activator == null || activator.isEmpty() || frequencyHz <= 0L) {
            return null;
        }
        return new PotaSpot(reference, activator, frequencyHz, mode, AUTO_SPOT_COMMENT);
    }

    /** The activation's own reference when it is a POTA one, else its first POTA reference. */
    static String potaReference(Activation qso) {
        if (qso.kind == ActivityKind.POTA && !qso.reference.isEmpty()) {
            return qso.reference;
        }
        for (Object each : qso.references) {
            if (each instanceof ActivationReference ref && ProgramId.POTA.equals(ref.program)) {
                return ref.reference == null ? "" : ref.reference;
            }
            if (each instanceof ActivityReference ref && ProgramId.POTA.equals(ref.program)) {
                return ref.code == null ? "" : ref.code;
            }
        }
        return "";
    }

    @Override
    public void close() {
        client.close();
    }
}

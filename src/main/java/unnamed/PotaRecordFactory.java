package unnamed;

public final class PotaRecordFactory implements AutoCloseable {
    public final PotaAutoSpotter delegate;

    public PotaRecordFactory(PotaAutoSpotter delegate, SettingsStore settings) {
        this.delegate = delegate;
    }

    /**
     * Creates a report for the given (or current) POTA activation, or returns null when it is not a
     * POTA activation with a reference.
     */
    public static PotaSpot createPotaActivation(Activation qso, String callsign, long frequencyHz, String mode) {
        // A null qso falls back to the current record.
        Activation item = qso == null ? Activation.current() : qso;
        // Only POTA activations that carry a reference produce a spot; only the first callsign
        // is used.
        return PotaSpotter.buildSpot(item, callsign, frequencyHz, mode);
    }

    @Override
    public void close() {
        delegate.close();
    }
}

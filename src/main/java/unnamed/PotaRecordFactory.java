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
    public static LotwReportState createPotaActivation(Activation qso, String partsCountFeedKey, long eventTimeMs, String billingContext) {
        // A null qso falls back to the current record.
        Activation item = qso == null ? Activation.current() : qso;
        // Only POTA activations that carry a reference produce a report.
        if (!ProgramId.POTA.equals(item.program) || !item.hasPotaReference()) {
            return null;
        }
        // Only the first callsign of the record is used.
        return new LotwReportState(item.id, OperatorUtils.firstCallsign(item.callsign), partsCountFeedKey, eventTimeMs, billingContext);
    }

    @Override
    public void close() {
        delegate.close();
    }
}

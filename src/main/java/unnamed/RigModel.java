package unnamed;

public enum RigModel {
    QMX("QMX"),
    QDX("QDX"),
    IC705("IC-705"),
    IC7300("IC-7300"),
    IC7300MK2("IC-7300MK2"),
    IC718("IC-718"),
    IC706MKIIG("IC-706MKIIG"),
    IC7100("IC-7100"),
    IC7610("IC-7610"),
    IC9700("IC-9700"),
    IC905("IC-905"),
    G90("Xiegu G90"),
    UNKNOWN("Unknown", false);

    /**
     * Display text, which differs from the constant name, e.g. IC7300MK2 shows as "IC-7300MK2".
     */
    public final String label;
    /**
     * Whether BelleTo has a CAT or external PTT path to key this radio. Only an unrecognised radio
     * has none.
     */
    public final boolean canTransmit;
    RigModel(String label) {
        this(label, true);
    }

    RigModel(String label, boolean canTransmit) {
        this.label = label;
        this.canTransmit = canTransmit;
    }
}

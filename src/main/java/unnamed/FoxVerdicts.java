package unnamed;

import java.util.Map;

/**
 * One verdict per waiting caller, keyed by callsign, and the first caller found COMPOUND ("" when
 * none is).
 */
public final class FoxVerdicts {
    public final String firstCompound;
    public final Map verdicts;

    public FoxVerdicts(String firstCompound, Map verdicts) {
        this.firstCompound = firstCompound;
        this.verdicts = verdicts;
    }

    public final FoxVerdict verdictFor(String callsign) {
        return (FoxVerdict) verdicts.get(callsign);
    }
}

package unnamed;

import java.util.Locale;

/**
 * State shared through this object by the code that reads and writes its fields; the code that
 * builds and fills it is not part of this tree yet, so every field starts unset.
 */
public class DxSpot {
    public int frequency;
    public Object mode;
    public Object spotter;
    public Object comment;
    /** The spotted station. */
    public String callsign;

    public String callsign() {
        return callsign;
    }

    /**
     * One cache entry per spotted station: frequency, mode and comment are the signature, so a
     * change there updates the entry instead of adding one.
     */
    public String key() {
        return callsign == null ? "" : callsign.trim().toUpperCase(Locale.ROOT);
    }

    /** The spotter's comment says the station has gone QRT. */
    public boolean isQrt() {
        return comment != null && comment.toString().toUpperCase(Locale.ROOT).contains("QRT");
    }

}

/*
 * Frame kinds, each with a short code (also its label) and a reserved flag, which only AP and
 * UNKNOWN set.
 */
package unnamed;

public enum FrameKind {
    /**
     * AP_POLICY shares the code "AP" with AP, so codes are not unique.
     */
    BP("BP"), OSD("OSD"), REF("REF"), BLK("BLK"), BOSD("BOSD"), COMB("COMB"), GFSK("GFSK"), PILOT("PILOT"), MU("MU"), AP("AP", true), AP_POLICY("AP"), OPERATOR("OP"), UNKNOWN("?", true);
    public final String code;
    /** The code as diagnostics name the decode method. */
    public final String label;
    public final boolean reserved;

    FrameKind(String code) {
        this(code, false);
    }

    FrameKind(String code, boolean reserved) {
        this.code = code;
        this.label = code;
        this.reserved = reserved;
    }
}

package unnamed;

/**
 * The 0-based ordinal of a 1-based int enum code; 0 is no value and is rejected.
 */
public final class EnumSupport {
    private EnumSupport() {
    }

    public static int ordinalOf(int code) {
        if (code <= 0) {
            throw new IllegalArgumentException("No enum value for code " + code);
        }
        return code - 1;
    }
}

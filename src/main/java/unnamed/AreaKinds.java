package unnamed;

/**
 * The area kinds of the logbook map: 1 is US states, 2 is DXCC entities. indexOf gives the
 * position of a kind in that order, or -1 for a kind that has none.
 */
public final class AreaKinds {
    public static final int US_STATES = 1;
    public static final int DXCC = 2;

    private AreaKinds() {
    }

    public static int indexOf(int kind) {
        switch (kind) {
            case US_STATES:
                return 0;
            case DXCC:
                return 1;
            default:
                return -1;
        }
    }
}

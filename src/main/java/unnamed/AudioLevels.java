package unnamed;

/**
 * The USB audio levels of the connected radio: receive and transmit level with their maxima, and
 * the radio they belong to. Writers set a radio's values together under this object's monitor.
 */
public final class AudioLevels {
    public RigModel model;
    public int rxMax;
    public int rxLevel;
    public int txMax;
    public int txLevel;

    /** Binds the levels to a radio; a different radio starts with none of the old one's levels. */
    public void bindRadio(RigModel radio) {
        if (radio != model) {
            model = radio;
            rxMax = 0;
            rxLevel = 0;
            txMax = 0;
            txLevel = 0;
        }
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}

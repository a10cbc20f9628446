package unnamed;

/**
 * The ten HF bands the propagation guidance rates, from 160 m to 10 m in Band order.
 */
public final class HfModel {
    private HfModel() {
    }

    public static final Band[] BANDS = {
            Band.B160, Band.B80, Band.B60, Band.B40, Band.B30,
            Band.B20, Band.B17, Band.B15, Band.B12, Band.B10
    };
}

package unnamed;

/**
 * The settings the hunter's start reads (RuntimeServiceHub.current()): the hunter may start at any
 * automation level once the station's callsign is saved.
 */
public class HunterSettings {
    public final boolean hunterAllowed;

    public HunterSettings(boolean hunterAllowed) {
        this.hunterAllowed = hunterAllowed;
    }
}

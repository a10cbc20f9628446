package unnamed;

import java.util.ArrayList;

/**
 * The three device lists of the last scan a radio session keeps: the USB devices (settings), the
 * RX audio inputs (session) and the TX audio outputs (cache), as RadioDeviceController.applyScan
 * fills them. Readers copy each list under this object's monitor.
 */
public final class BandLists {
    public final ArrayList settings = new ArrayList<>();
    public final ArrayList session = new ArrayList<>();
    public final ArrayList cache = new ArrayList<>();
}

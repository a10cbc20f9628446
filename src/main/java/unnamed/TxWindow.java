/*
 * Immutable description of a transmit slot window, with slot numbers, an index, a length and a log
 * file.
 */
package unnamed;

import java.io.File;

public final class TxWindow {

    public final int startSlot;

    public final int firstSlot;

    public final int slotCount;

    public final int endSlot;

    public final int index;

    public final int length;

    public final File logFile;

    public TxWindow(int startSlot , int firstSlot , int slotCount , int index , int length , File logFile ) {

        this.startSlot = startSlot;
        this.firstSlot = firstSlot;
        this.slotCount = slotCount;
        // Computed once from the first slot and the count. For example, firstSlot 4 and slotCount
        // 3 give endSlot 7, one past slots 4, 5 and 6.
        this.endSlot = firstSlot + slotCount;
        this.index = index;
        this.length = length;
        this.logFile = logFile;
    }


}

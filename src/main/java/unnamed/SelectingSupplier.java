/*
 * Supplier whose get returns one of four RadioSession values, chosen by the select code fixed at
 * construction.
 */
package unnamed;

import java.util.function.Supplier;

public final class SelectingSupplier implements Supplier {
    public final int select;
    public final RadioSession session;

    public SelectingSupplier(RadioSession session, int select) {
        this.select = select;
        this.session = session;
    }

    @Override
    public final Object get() {
        // Codes 0, 1 and 2 pick the lists snapshot, the mode and the current status; every other
        // value, negative ones included, falls through to getState.
        switch(this.select) {
            case 0: {
                return this.session.snapshotLists();
            }
            case 1: {
                return this.session.getMode();
            }
            case 2: {
                return this.session.currentStatus();
            }
            default: {
                return this.session.getState();
            }
        }
    }
}

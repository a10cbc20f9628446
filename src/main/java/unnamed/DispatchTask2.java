/*
 * Runnable that calls one of two actions on a Hunter, chosen by a mode fixed at construction.
 */
package unnamed;

public final class DispatchTask2 implements Runnable {
    public final int mode;
    public final Hunter target;

    public DispatchTask2(Hunter hunter, int i) {
        this.mode = i;
        this.target = hunter;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        Hunter hunter = this.target;
        // Mode 0 selects candidates; every other mode value, not only 1, stops hunting.
        switch (i) {
            case 0:
                hunter.selectCandidates();
                break;
            default:
                hunter.stopHunting();
                break;
        }
    }
}

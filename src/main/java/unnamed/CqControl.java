package unnamed;

/**
 * The CQ side as the hunter start asks it: busy while a CQ call is being made, the CQ cycle
 * sequence (sequencer), and whether hunting has taken over from calling CQ.
 */
public final class CqControl {
    public final CycleController sequencer;
    public volatile boolean busy;
    public volatile boolean hunting;

    public CqControl(CycleController sequencer) {
        this.sequencer = sequencer;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setHunting(boolean hunting) {
        this.hunting = hunting;
    }
}

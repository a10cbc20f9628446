package unnamed;

/**
 * The hunter's periodic tick (kind 0): each tick tries to start the next queued call, so a call
 * that waited for the transmitter or for a slot is taken up once it can go. The hunter view binds
 * it and runs it on its own schedule.
 */
public final class TickTask implements Runnable {
    public final Hunter hunter;
    public final int kind;

    public TickTask(Hunter hunter, int kind) {
        this.hunter = hunter;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 0) {
            throw new IllegalStateException("TickTask kind " + kind + " is not a hunter tick");
        }
        hunter.tryStartNext();
    }
}

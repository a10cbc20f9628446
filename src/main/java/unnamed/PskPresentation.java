package unnamed;

/**
 * How the PSK Reporter results are shown; readers take this object's lock, so a mode change is
 * seen whole. Mode 0 shows nothing.
 */
public final class PskPresentation {
    public int mode;

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }
}

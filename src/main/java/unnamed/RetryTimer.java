package unnamed;

/** A retry the operating screen has scheduled; leaving the screen cancels it. */
public interface RetryTimer {
    void cancel();
}

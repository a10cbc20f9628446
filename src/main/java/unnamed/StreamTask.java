package unnamed;

/** One pass of the spot monitor over its live stream: run when monitoring starts with a session. */
public interface StreamTask extends Runnable {
}

package unnamed;

/** Takes a status line to show the operator, such as a settings save that failed. */
public interface StatusSink {
    void accept(String message);
}

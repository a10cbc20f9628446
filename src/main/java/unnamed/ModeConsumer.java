package unnamed;

/** Receives the FT mode the operator picked from a mode chooser. */
public interface ModeConsumer {
    void accept(FtMode mode);
}

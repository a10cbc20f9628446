package unnamed;

/** The operator service behind a radio session: its session registry and its trace log. */
public interface OperatorService2 {
    Object getRegistry();

    void traceObd(String message);
}

package unnamed;

/** Thrown when a value reaches a branch set that was meant to cover every case. */
public final class MissingBranchException extends RuntimeException {
    public MissingBranchException() {
        super();
    }
}

package unnamed;

/**
 * Where one step of a QSO exchange stands: running, put aside while another step of the same
 * record runs, or done.
 */
public enum StepState {
    ACTIVE,
    SUSPENDED,
    COMPLETED
}

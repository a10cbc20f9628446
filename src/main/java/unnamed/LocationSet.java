package unnamed;

/**
 * The cached locations of one activation program (parks, summits or a file-backed catalog), which
 * the nearby selection searches. Every program that offers nearby selection needs one.
 */
public interface LocationSet {
    /** The program whose locations these are. */
    ProgramId program();
}

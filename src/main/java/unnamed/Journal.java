package unnamed;

/**
 * The activity's journal (MainActivity.journal); the attach hands it to the activation runtime.
 */
public final class Journal {
}

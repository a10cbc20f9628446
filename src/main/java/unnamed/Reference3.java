package unnamed;

/**
 * A flow whose collection is handed on to another: run collects into the cursor and returns the
 * suspended marker while the collection goes on.
 */
public interface Reference3 {
    Object run(Cursor cursor, Canceller canceller);
}

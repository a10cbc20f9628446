package unnamed;

/**
 * The catalog picker's selection: the reference entry chosen in the catalog list. Dismissing the
 * picker's dialog clears it (DismissListener, kind 0).
 */
public class CatalogTask2 {
    /** The entry now chosen, or null when nothing is chosen. */
    public Object selection;

    /** Chooses the entry; null clears the choice. */
    public void a(Object entry) {
        selection = entry;
    }
}

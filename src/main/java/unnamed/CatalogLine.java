package unnamed;

/** One line read from a stored catalog file; an ignorable line carries no data and is skipped. */
public final class CatalogLine {
    public final String text;
    public final boolean ignorable;

    public CatalogLine(String text, boolean ignorable) {
        this.text = text;
        this.ignorable = ignorable;
    }
}

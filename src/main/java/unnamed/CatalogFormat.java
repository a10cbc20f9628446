package unnamed;

/**
 * The format a program's catalog entries are read in, by id: 24 for the POTA park catalog, 25 for
 * the SOTA summit catalog. The attach builds one for each catalog holder and location set.
 */
public class CatalogFormat {
    public final int id;

    public CatalogFormat(int id) {
        this.id = id;
    }
}

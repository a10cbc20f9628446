package unnamed;

import app.belleto.app.CatalogImporter;

import java.util.List;
import java.util.function.Consumer;

/**
 * The activation catalogs together: the sources in their fixed order (park, summit, then the two
 * file-backed catalogs), the store over their location sets, the hub's files and backups, the log
 * and the watcher that follows the catalogs' generations once it is attached.
 */
public final class CatalogHub {
    public final List sources;
    public final CatalogStore store;
    public final CatalogImporter files;
    public final BackupManager backups;
    public final Consumer<String> log;
    public CatalogWatcher watcher;

    public CatalogHub(List locationSets, CatalogImporter files, BackupManager backups, DispatcherLog log, List sources) {
        this.sources = sources;
        this.store = new CatalogStore(locationSets);
        this.files = files;
        this.backups = backups;
        this.log = log;
    }
}

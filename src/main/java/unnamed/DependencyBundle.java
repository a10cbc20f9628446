/*
 * Holds four fixed references together as one value: two StoredQso entries, a QrzSyncRecord and a
 * ContactRecord, all set once by the constructor.
 */
package unnamed;

public final class DependencyBundle {
    public final StoredQso primary;
    public final StoredQso secondary;
    public final QrzSyncRecord store;
    public final ContactRecord config;

    public DependencyBundle(
            StoredQso primary,
            StoredQso secondary,
            QrzSyncRecord store,
            ContactRecord config) {
        this.primary = primary;
        this.secondary = secondary;
        this.store = store;
        this.config = config;
    }
}

/*
 * Owns a set of closeable catalog entries, plus an ignore map and a location index built from the
 * same holders, and shuts everything down once. The constructor freezes a copy of the config
 * entries, builds the IgnoreMap from the holders, and builds the LocationIndex with a
 * StateExporter over the logbook store and the shared error sink. close() detaches primary under
 * the object's monitor and closes it, then closes every entry. Entry failures go to the sink; only
 * primary's failure is rethrown, at the end.
 */
package unnamed;

import app.belleto.app.CatalogImporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class CatalogSession implements AutoCloseable {

    public final LocationIndex resolver;
    /**
     * Unmodifiable. close() casts each element to ClosableBundle, so the config list must hold
     * only those.
     */
    public final List entries;
    public final Consumer errorSink;
    public final LogbookManager store;
    public final IgnoreMap registry;
    public boolean closed;
    // Set once, under this object's monitor, by whoever starts the catalogs; close() never clears it.
    public boolean started;
    public boolean ready;
    /**
     * close() takes this and sets it to null, and closes it before any entry.
     */
    public ActivationLocationCache primary;

    public CatalogSession(ArrayList localHolders, CatalogImporter importer, LogbookManager store, Consumer errorSink, ArrayList localConfig)
    {
        this.store = store;

        this.errorSink = errorSink;

        ArrayList initialCollection = new ArrayList(localConfig.size());

        int size = localConfig.size();
        Object fix2;
        for (int index = 0; index < size; index = CodeUtils.addToListAndSum(index, 1, fix2, initialCollection, fix2)) {
            fix2 = localConfig.get(index);
        }

        List fix = Collections.unmodifiableList(initialCollection);

        this.entries = fix;


        this.registry = new IgnoreMap(localHolders);

        this.resolver = new LocationIndex(localHolders, importer, new StateExporter(this.store), this.errorSink);
    }

    @Override
    public final void close() throws Exception {
        ActivationLocationCache local2;
        List report;
        // Setting the flag and detaching happen under the lock, so a second or concurrent close()
        // returns early, while the actual closing runs outside the lock.
        synchronized (this) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            local2 = this.primary;
            this.primary = null;
            report = this.entries;
        }
        // Held instead of thrown so that every entry still gets closed; it is thrown after the
        // loop.
        Exception primaryFailure = null;
        if (local2 != null) {
            try {
                local2.close();
            }
            catch (Exception exception) {
                primaryFailure = exception;
            }
        }

        for (ClosableBundle entry : (List<ClosableBundle>) report) {
            AutoCloseable resource = entry.closeable;
            // Entries without a closeable are skipped.
            if (resource == null) {
                continue;
            }
            Throwable throwable;
            try {
                CodeUtils.closeAnyResource(resource);
                continue;
            }
            catch (Exception exception) {
                throwable = exception;
            }
            catch (LinkageError error) {
                // LinkageError is caught too, so a class that fails to load while one entry closes
                // is reported and the loop moves on.
                throwable = error;
            }
            // The message is the holder's label plus the trimmed exception message, or the
            // exception's simple class name when that message is null or blank; for example,
            // message "  timed out " gives "<label> activation catalog shutdown failed: timed
            // out".
            StringBuilder fix4 = new StringBuilder(entry.holder.getSettings().label).append(" activation catalog shutdown failed: ");
            String fix5 = throwable.getMessage();
            String fix3 = fix4.append(fix5 != null && !fix5.trim().isEmpty() ? fix5.trim()
                    : throwable.getClass().getSimpleName()).toString();
            // A failing error sink must not stop the remaining entries from closing
            try {
                this.errorSink.accept(fix3);
            }
            catch (RuntimeException | LinkageError ignored) {
            }
        }
        if (primaryFailure != null) {
            throw primaryFailure;
        }
    }

}

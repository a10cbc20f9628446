/*
 * Supplies a directory from the Context, picked by kind. Kind 0 returns the cache dir, or null
 * when the context is null or the lookup throws a RuntimeException. Kind 1 returns the no-backup
 * dir, or null when the context is null. Kind 2 returns the cache dir and any other kind returns
 * the no-backup dir; both of these need a non-null context.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.function.Supplier;

public final class CacheDirSupplier implements Supplier {
    public final Context context;
    public final int kind;

    public CacheDirSupplier(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override
    public final Object get() {
        File file = null;
        Context context = this.context;
        switch (kind) {
            case 0:
                if (context != null) {
                    try {
                        file = context.getCacheDir();
                    } catch (RuntimeException e) {
                    }
                }
                return file;
            case 1:
                return context != null ? context.getNoBackupFilesDir() : file;
            case 2:
                return context.getCacheDir();
            default:
                return context.getNoBackupFilesDir();
        }
    }
}

package unnamed;

import java.io.File;
import java.io.FileFilter;

/**
 * Picks backup files out of the backups folder. Kind 0 takes the operator database backups
 * (belleto-operator-data-*.db), which the latest-backup restore reads as SQLite, kind 1 every JSONL backup (the QSO log and the activity logs), and
 * kind 2 every backup the app writes (belleto-*), which is what the retention count applies to.
 */
public final class AppFileFilter implements FileFilter {
    public final int kind;

    public AppFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName();
        if (!file.isFile() || !name.startsWith("belleto-")) {
            return false;
        }
        switch (kind) {
            case 0:
                return name.startsWith("belleto-operator-data-") && name.endsWith(".db");
            case 1:
                return name.endsWith(".jsonl");
            default:
                return true;
        }
    }
}

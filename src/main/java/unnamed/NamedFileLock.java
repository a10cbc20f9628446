package unnamed;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class NamedFileLock {
    public static final ClubLogClient REGISTRY_LOCK = new ClubLogClient(21);
    public static final LinkedHashMap NAMED_LOCKS = new LinkedHashMap();
    public final ReentrantLock mutex;
    public final AppSupport fileLock;

    public NamedFileLock(String name, boolean withFile) {
        // All instances with the same name share one ReentrantLock. Entries are only ever added,
        // so the map grows with each distinct name.
        synchronized (REGISTRY_LOCK) {
            ReentrantLock rememberedLock =
                    (ReentrantLock) NAMED_LOCKS.get(name);
            if (rememberedLock == null) {
                rememberedLock = new ReentrantLock();
                NAMED_LOCKS.put(name,
                        rememberedLock);
            }
            mutex = rememberedLock;
        }
        AppSupport lockFile;
        // When withFile is set, the lock file path is the name plus .lck, e.g. db becomes db.lck.
        // AppSupport.lockFile() reads the path from primary.
        if (withFile) {
            lockFile = new AppSupport();
            lockFile.primary = name.concat(".lck");
        } else {
            lockFile = null;
        }
        fileLock = lockFile;
    }
}

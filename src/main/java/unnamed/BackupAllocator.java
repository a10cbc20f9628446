package unnamed;

public class BackupAllocator {
}

package unnamed;

public class BackupBucket {
}

package unnamed;

public class BackupRequest {
}

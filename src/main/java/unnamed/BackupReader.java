package unnamed;

public class BackupReader {
}

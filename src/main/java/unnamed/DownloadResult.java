package unnamed;

public class DownloadResult {
}

package unnamed;

public class PskUploadTask {
}

package unnamed;

public class ProgressInfo {
}

package unnamed;

public class PreviewFailureTask {
}

package unnamed;

public class PreviewCallback {
}

package unnamed;

public class CaptureMapping {
}

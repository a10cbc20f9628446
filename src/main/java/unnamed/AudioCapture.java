package unnamed;

public class AudioCapture {
}

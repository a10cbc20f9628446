package unnamed;

public class AudioCallback {
}

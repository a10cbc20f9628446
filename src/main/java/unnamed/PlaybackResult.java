package unnamed;

public class PlaybackResult {
}

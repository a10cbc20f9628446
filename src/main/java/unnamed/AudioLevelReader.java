package unnamed;

public class AudioLevelReader {
}

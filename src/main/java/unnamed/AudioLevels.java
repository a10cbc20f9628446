package unnamed;

public class AudioLevels {
}

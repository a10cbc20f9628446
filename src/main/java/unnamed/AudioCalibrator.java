package unnamed;

public class AudioCalibrator {
}

package unnamed;

public class BandTuner {
}

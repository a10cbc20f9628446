package unnamed;

public class CalibrationBucket {
}

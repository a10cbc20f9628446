package unnamed;

public class CalibrationResult {
}

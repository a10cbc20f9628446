package unnamed;

public class CalibrationState {
}

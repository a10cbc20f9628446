package unnamed;

public class ClockReading {
}

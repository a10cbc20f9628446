package unnamed;

public class ClockHost {
}

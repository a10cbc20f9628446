package unnamed;

public class ClockService {
}

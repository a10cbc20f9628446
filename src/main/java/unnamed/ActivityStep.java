package unnamed;

public class ActivityStep {
}

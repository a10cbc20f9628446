package unnamed;

public class PskReporter {
}

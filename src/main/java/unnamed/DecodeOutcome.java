package unnamed;

public class DecodeOutcome {
}

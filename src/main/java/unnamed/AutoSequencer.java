package unnamed;

public class AutoSequencer {
}

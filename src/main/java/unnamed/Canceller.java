package unnamed;

public class Canceller {
}

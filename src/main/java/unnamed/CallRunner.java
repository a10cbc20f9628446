package unnamed;

public class CallRunner {
}

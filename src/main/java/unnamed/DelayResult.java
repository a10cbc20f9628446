package unnamed;

public class DelayResult {
}

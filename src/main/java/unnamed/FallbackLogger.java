package unnamed;

public class FallbackLogger {
}

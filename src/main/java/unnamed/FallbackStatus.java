package unnamed;

public class FallbackStatus {
}

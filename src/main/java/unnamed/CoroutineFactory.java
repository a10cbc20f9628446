package unnamed;

public class CoroutineFactory {
}

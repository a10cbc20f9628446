package unnamed;

public class DeferredInitializer {
}

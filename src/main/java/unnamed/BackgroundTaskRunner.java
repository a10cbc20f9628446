package unnamed;

/**
 * Declares a public class with no fields or methods, so its instances hold no state.
 */
public class BackgroundTaskRunner {
}

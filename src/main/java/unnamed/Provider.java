package unnamed;

/**
 * Single abstract method, so a lambda can supply the ProviderResult.
 */
public interface Provider {
    ProviderResult provide();
}

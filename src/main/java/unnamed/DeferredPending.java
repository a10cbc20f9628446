package unnamed;

public class DeferredPending {
}

package unnamed;

public class DeferredTxRetry {
}

package unnamed;

public class ContinuationInvoker {
}

package unnamed;

public class DeferredAction3 {
}

package unnamed;

public class DeferredStart {
}

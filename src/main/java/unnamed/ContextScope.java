package unnamed;

public class ContextScope {
}

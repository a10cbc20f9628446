package unnamed;

public class ActionCallable {
}

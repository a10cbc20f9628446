package unnamed;

public class ActionContext {
}

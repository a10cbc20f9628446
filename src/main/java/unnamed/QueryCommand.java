package unnamed;

/**
 * A command link from a view or publisher to the component that serves it; target is read at
 * the moment a command is sent, so a link can be set up before its target is attached.
 */
public final class QueryCommand {
    public volatile Object target;

    public QueryCommand(Object target) {
        this.target = target;
    }
}

package unnamed;

/**
 * kind 0 forwards to a Pipeline and any other value to another connection with the same two
 * interfaces. target must have that type, or every call throws ClassCastException.
 */
public final class DelegatingAdapter implements AudioProvider, RequestHandler2 {
    public final int kind;
    public final Object target;

    public DelegatingAdapter(int n, Object o) {
        this.kind = n;
        this.target = o;
    }

    @Override
    public final Database getSource() {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                return ((Pipeline) obj).database;
            default:
                return ((AudioProvider) obj).getSource();
        }
    }

    @Override
    public final Object handle(String text, Executable action, BaseContinuation continuation) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                return ((Pipeline) obj).handle(text, action, continuation);
            default:
                return ((RequestHandler2) obj).handle(text, action, continuation);
        }
    }
}

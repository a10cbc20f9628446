/*
 * Holds one SwitchedCallback, fixed at construction.
 */
package unnamed;

public final class SessionHolder2 {
    public final SwitchedCallback delegate;

    public SessionHolder2(SwitchedCallback delegate) {
        this.delegate = delegate;
    }
}

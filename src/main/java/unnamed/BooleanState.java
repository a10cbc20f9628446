/*
 * Wraps one immutable boolean flag as a state-holder value.
 */
package unnamed;

public final class BooleanState extends AbstractStateHolder {
    public final boolean flag;

    public BooleanState(boolean z) {
        this.flag = z;
    }
}

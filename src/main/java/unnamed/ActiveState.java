/*
 * Singleton state label whose string form is always the text Active.
 */
package unnamed;

public final class ActiveState implements StateLabel {

    public static final ActiveState INSTANCE = new ActiveState();

    @Override
    public final java.lang.String toString() {
        return "Active";
    }
}

package unnamed;

/**
 * Four slots that the receive path hands around together, each role casting them to its own
 * layout: the decode pipeline's hub (hash cache, decode context, QSO queue, QSO recorder), the
 * result of applying a decode window (DT health, workflow update, -, spot window) and the
 * activity's capture host (capture engine, recovery watch).
 */
public final class ComponentHub {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ComponentHub(Object first, Object second, Object third, Object fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}

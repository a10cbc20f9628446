package unnamed;

/**
 * Marker interface that adds no members to Invokable.
 */
public interface StateSource extends Invokable {
}

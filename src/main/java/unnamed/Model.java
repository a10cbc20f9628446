package unnamed;

/**
 * The model a ModelHolder hands out: the activity binding that device checks ask whether the
 * activity is ready.
 */
public final class Model {
    public final ActivityBinding binding;

    public Model(ActivityBinding binding) {
        this.binding = binding;
    }
}

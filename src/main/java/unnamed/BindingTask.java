package unnamed;

/**
 * The binding step that the attach hands the UI services' UiBinding (its task slot): the shared
 * ActivityBinding that the activity's services hold as their binding, with its kind.
 */
public final class BindingTask {
    public final ActivityBinding binding;
    public final int kind;

    public BindingTask(ActivityBinding binding, int kind) {
        this.binding = binding;
        this.kind = kind;
    }
}

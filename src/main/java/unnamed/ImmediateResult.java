package unnamed;

/**
 * A launcher's answer known before anything is started (a permission already granted): the
 * registry posts value to the launcher's callback instead of starting an intent.
 */
public final class ImmediateResult {
    public final Object value;

    public ImmediateResult(Object value) {
        this.value = value;
    }
}

package unnamed;

/** Work re-run after a filter text changes. */
public interface FilteredTask extends Runnable {
}

package unnamed;

/** Work run when a dialog is dismissed. */
public interface DismissAction extends Runnable {
}

package unnamed;

/**
 * Follow-up for a restored navigation that needs nothing once the page is shown; passed where
 * navigate wants a Runnable.
 */
public final class DismissChecker implements Runnable {
    @Override
    public void run() {
        // A plain restore leaves the shown page as it is.
        return;
    }
}

package unnamed;

/**
 * What the CQ cycle and QSO code show the operator: notices, status lines and log events, with
 * the screen's clock.
 */
public final class StatusPresenter {
    public final ActivityBinding binding;

    public StatusPresenter(ActivityBinding binding) {
        this.binding = binding;
    }

    public long nowMs() {
        return binding.nowMs();
    }

    public void logEvent(String message) {
        binding.logEvent(message);
    }

    public void showNotice(String message) {
        binding.showNotice(message);
    }

    public void showStatus(String message) {
        binding.showStatus(message);
    }
}

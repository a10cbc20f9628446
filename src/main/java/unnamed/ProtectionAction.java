package unnamed;

import java.util.Locale;

/**
 * The "Apply protection" button of the station page's antenna section (kind 0). The SWR limit is
 * read from the settings at each transmit check, so applying puts the limit now saved in force on
 * the panels and tells the operator which limit the TX watchdog uses.
 */
public final class ProtectionAction implements Runnable {
    public final ActivityBinding binding;
    public final int kind;

    public ProtectionAction(ActivityBinding binding, int kind) {
        this.binding = binding;
        this.kind = kind;
    }

    @Override
    public void run() {
        String text = String.format(Locale.US, "SWR protection applied: TX stops above SWR %.1f", binding.swrLimit());
        binding.logEvent(text);
        binding.showNotice(text);
        binding.refresh();
    }
}

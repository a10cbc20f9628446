/*
 * Runs one radio activation as a Callable. call hands the captured program id, entries, timeout,
 * force flag and status flags to the ActivationStore found at registry.helper's primary, and wraps
 * what comes back in a LookupResult.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.Callable;

public final class ActivationCallable implements Callable {
    public final ActivationController registry;
    public final ProgramId config;
    public final List entries;
    public final long timeout;
    public final boolean force;
    public final StatusFlags callback;

    public ActivationCallable(ActivationController activationController, ProgramId programId, List list, long j, boolean z, StatusFlags statusFlags) {
        this.registry = activationController;
        this.config = programId;
        this.entries = list;
        this.timeout = j;
        this.force = z;
        this.callback = statusFlags;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        ProgramId config = this.config;
        List entries = this.entries;
        long timeout = this.timeout;
        boolean force = this.force;
        StatusFlags callback = this.callback;
        AppSupport support = (AppSupport) this.registry.helper;
        try {
            Activation run = ((ActivationStore) support.primary).resolveOnRadio(config, entries, timeout, force, callback);
            // A successful activation carries an empty message.
            return new LookupResult(run, "");
        } catch (IllegalArgumentException | IllegalStateException e) {
            // A rejected argument or state becomes a failed LookupResult whose message carries
            // this prefix. Any other exception still propagates to whoever runs the Callable.
            return LookupResult.failure("Activation not started: " + e.getMessage());
        }
    }
}

package unnamed;

public final class SessionRunnable implements Runnable {

    public final ScopeRunner callback;

    public final Scheduler connector;

    public final CompletionSource session;

    public SessionRunnable(CompletionSource session, Scheduler connector, ScopeRunner scopeRunner) {
        this.session = session;
        this.connector = connector;
        this.callback = scopeRunner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CompletionSource completion = this.session;
        try {
            Scheduler scheduler = this.connector;
            ScopeRunner scopeRunner = this.callback;
            // Blocks this thread until the session block finishes, running in the session's
            // context without its dispatcher (MIGRATION_0 is the interceptor key), so the block
            // runs on this thread's own event loop and the transaction stays on this thread.
            ActivationUtils.runBlocking(completion.context.then(ClubLogClient.MIGRATION_0), new SessionBlock(scheduler, completion, scopeRunner, null, 0));
        } catch (Throwable th) {
            // Any failure cancels the waiting session with it instead of escaping run().
            completion.cancel(th);
        }
    }
}

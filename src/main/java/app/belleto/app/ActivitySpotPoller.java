/*
 * Polls two spot feeds on a caller-supplied scheduler, runs each fetch on a background executor,
 * and publishes the results to the catalog and to the Host callbacks. resume increments a
 * generation counter, polls both feeds at once and then starts one self-reposting task per feed.
 * pause increments the generation again and removes the pending tasks, so acceptResult drops the
 * result of any fetch that began before either call. Each feed has an in-flight flag, so a tick
 * that arrives while that feed's previous fetch is still running is skipped rather than queued.
 * Worker threads write the availability flags and last-poll times, which is why they are volatile.
 */
package app.belleto.app;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Runs one POTA and one SOTA spot poll per interval, and never overlaps either feed. */
final class ActivitySpotPoller implements AutoCloseable {
    /**
     * Blocking fetch that runs on an executor thread; any exception it throws is reported as a
     * failed poll.
     */
    interface Fetcher<T> { List<T> fetch() throws Exception; }

    /**
     * remove must receive the same Runnable instance that was posted, which is why the posted
     * tasks are kept in potaTask and sotaTask.
     */
    interface Scheduler {
        void postDelayed(Runnable task, long delayMillis);
        void remove(Runnable task);
    }

    /**
     * Update and failure callbacks come from executor threads; onInternetUnavailable and
     * diagnostic are also called on the polling thread when a poll is skipped because there is no
     * connection.
     */
    interface Host {
        void onPotaUpdated(List<PotaSpot> spots, long refreshedAtMillis);
        void onSotaUpdated(List<SotaSpot> spots, long refreshedAtMillis);
        void onAvailabilityChanged();
        void onInternetUnavailable(String activitySource);
        void diagnostic(String message);
    }

    private final ActivitySpotCatalog catalog;
    private final Scheduler scheduler;
    private final BooleanSupplier internetAvailable;
    private final Fetcher<PotaSpot> potaFetcher;
    private final Fetcher<SotaSpot> sotaFetcher;
    private final long potaIntervalMillis;
    private final long sotaIntervalMillis;
    private final Host host;
    private final Executor executor;
    private final boolean ownsExecutor;
    /**
     * Per-feed guard: compareAndSet claims it before a fetch, and it is released on the skip path
     * or in the worker's finally block.
     */
    private final AtomicBoolean potaInFlight = new AtomicBoolean();
    private final AtomicBoolean sotaInFlight = new AtomicBoolean();
    private volatile boolean enabled;
    /**
     * Incremented by resume and pause; each fetch records the value when it is submitted, and its
     * outcome is used only if the value is still unchanged.
     */
    private volatile int generation;
    private volatile boolean potaAvailable;
    private volatile boolean sotaAvailable;
    private volatile long lastPotaPollMillis;
    private volatile long lastSotaPollMillis;
    /**
     * Currently posted tasks, kept so cancelScheduled can withdraw them; each task clears its own
     * field when it runs.
     */
    private Runnable potaTask;
    private Runnable sotaTask;

    ActivitySpotPoller(ActivitySpotCatalog catalog, Scheduler scheduler,
                       BooleanSupplier internetAvailable,
                       Fetcher<PotaSpot> potaFetcher, Fetcher<SotaSpot> sotaFetcher,
                       long potaIntervalMillis, long sotaIntervalMillis, Host host) {
        // Two threads are enough because the in-flight flags allow at most one fetch per feed;
        // ownsExecutor is true, so close shuts this pool down.
        this(catalog, scheduler, internetAvailable, potaFetcher, sotaFetcher,
                potaIntervalMillis, sotaIntervalMillis, host,
                Executors.newFixedThreadPool(2, runnable -> {
                    Thread thread = new Thread(runnable, "activity-spot-poll");
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }),
                true);
    }

    ActivitySpotPoller(ActivitySpotCatalog catalog, Scheduler scheduler,
                       BooleanSupplier internetAvailable,
                       Fetcher<PotaSpot> potaFetcher, Fetcher<SotaSpot> sotaFetcher,
                       long potaIntervalMillis, long sotaIntervalMillis, Host host,
                       Executor executor, boolean ownsExecutor) {
        this.catalog = catalog;
        this.scheduler = scheduler;
        this.internetAvailable = internetAvailable;
        this.potaFetcher = potaFetcher;
        this.sotaFetcher = sotaFetcher;
        this.potaIntervalMillis = potaIntervalMillis;
        this.sotaIntervalMillis = sotaIntervalMillis;
        this.host = host;
        this.executor = executor;
        this.ownsExecutor = ownsExecutor;
    }

    /**
     * The generation is incremented first, so a fetch still running from an earlier session is
     * discarded. Both feeds stay unavailable until a new fetch succeeds. Cancelling before
     * scheduling keeps a second task chain per feed from starting. If an old fetch still holds its
     * in-flight flag, that feed's immediate poll is skipped and the first fetch waits a full
     * interval.
     */
    void resume() {
        generation += 1;
        enabled = true;
        potaAvailable = false;
        sotaAvailable = false;
        cancelScheduled();
        pollPota();
        pollSota();
        schedulePota(potaIntervalMillis);
        scheduleSota(sotaIntervalMillis);
    }

    /**
     * The generation increment makes fetches already in progress discard their results, and
     * clearing enabled stops the task chains from reposting.
     */
    void pause() {
        generation += 1;
        enabled = false;
        potaAvailable = false;
        sotaAvailable = false;
        cancelScheduled();
    }

    boolean isPotaAvailable() { return potaAvailable; }
    boolean isSotaAvailable() { return sotaAvailable; }
    long lastPotaPollMillis() { return lastPotaPollMillis; }
    long lastSotaPollMillis() { return lastSotaPollMillis; }

    @Override
    public void close() {
        pause();
        // An injected executor is left to its owner; shutdownNow interrupts fetches that are still
        // running in a pool this poller created.
        if (ownsExecutor && executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdownNow();
        }
    }

    /**
     * Each run clears the field, polls, then posts a fresh task for one full interval; the chain
     * ends once enabled is false. A negative delay is clamped to zero.
     */
    private void schedulePota(long delayMillis) {
        if (!enabled) return;
        potaTask = () -> {
            potaTask = null;
            pollPota();
            schedulePota(potaIntervalMillis);
        };
        scheduler.postDelayed(potaTask, Math.max(0L, delayMillis));
    }

    /**
     * Same reposting chain as schedulePota, driven by the SOTA interval.
     */
    private void scheduleSota(long delayMillis) {
        if (!enabled) return;
        sotaTask = () -> {
            sotaTask = null;
            pollSota();
            scheduleSota(sotaIntervalMillis);
        };
        scheduler.postDelayed(sotaTask, Math.max(0L, delayMillis));
    }

    private void cancelScheduled() {
        if (potaTask != null) {
            scheduler.remove(potaTask);
            potaTask = null;
        }
        if (sotaTask != null) {
            scheduler.remove(sotaTask);
            sotaTask = null;
        }
    }

    private void pollPota() {
        // Another POTA fetch is still running, so this tick does nothing at all.
        if (!potaInFlight.compareAndSet(false, true)) return;
        // No work is submitted here, so the flag is released at once and the skip is reported on
        // the calling thread.
        if (!internetAvailable.getAsBoolean()) {
            potaInFlight.set(false);
            potaAvailable = false;
            host.onInternetUnavailable("POTA poll");
            host.diagnostic("POTA spot poll skipped: no Internet connection");
            return;
        }
        // Captured before submission, so a pause or resume that happens during the fetch can be
        // detected afterwards.
        int requestGeneration = generation;
        executor.execute(() -> {
            try {
                List<PotaSpot> spots = potaFetcher.fetch();
                // If the result is rejected, the catalog, the timestamp and the availability flag
                // stay as they were and the host is not called.
                if (acceptResult(requestGeneration)) {
                    // The timestamp is taken after the fetch returns; the same value is stored and
                    // passed to the host.
                    long now = System.currentTimeMillis();
                    catalog.replacePota(spots);
                    lastPotaPollMillis = now;
                    potaAvailable = true;
                    host.onPotaUpdated(spots, now);
                }
            } catch (Exception failure) {
                // Only a current poll reports its failure; unlike acceptResult, this test does not
                // check connectivity, which is checked next only to choose whether
                // onInternetUnavailable is also called.
                if (requestGeneration == generation && enabled) {
                    potaAvailable = false;
                    if (!internetAvailable.getAsBoolean()) host.onInternetUnavailable("POTA poll");
                    host.diagnostic("POTA spot poll failed: " + failure.getMessage());
                    host.onAvailabilityChanged();
                }
            } finally {
                // Released whether the fetch succeeded, failed or was discarded, so the next tick
                // can fetch.
                potaInFlight.set(false);
            }
        });
    }

    private void pollSota() {
        // Mirrors pollPota for the SOTA feed and its own in-flight flag.
        if (!sotaInFlight.compareAndSet(false, true)) return;
        if (!internetAvailable.getAsBoolean()) {
            sotaInFlight.set(false);
            sotaAvailable = false;
            host.onInternetUnavailable("SOTA poll");
            host.diagnostic("SOTA spot poll skipped: no Internet connection");
            return;
        }
        int requestGeneration = generation;
        executor.execute(() -> {
            try {
                List<SotaSpot> spots = sotaFetcher.fetch();
                if (acceptResult(requestGeneration)) {
                    long now = System.currentTimeMillis();
                    catalog.replaceSota(spots);
                    lastSotaPollMillis = now;
                    sotaAvailable = true;
                    host.onSotaUpdated(spots, now);
                }
            } catch (Exception failure) {
                if (requestGeneration == generation && enabled) {
                    sotaAvailable = false;
                    if (!internetAvailable.getAsBoolean()) host.onInternetUnavailable("SOTA poll");
                    host.diagnostic("SOTA spot poll failed: " + failure.getMessage());
                    host.onAvailabilityChanged();
                }
            } finally {
                sotaInFlight.set(false);
            }
        });
    }

    /**
     * All three conditions must still hold after the fetch; for example, a pause during the fetch
     * moves generation from 5 to 6, so a request that captured 5 is dropped.
     */
    private boolean acceptResult(int requestGeneration) {
        return enabled && requestGeneration == generation && internetAvailable.getAsBoolean();
    }
}

/*
 * Chooses, by variant, which logbook worker a drain enqueues. Each drain request needs a connected
 * network, starts with a 30-second backoff, and is enqueued through WorkManagerImpl by a unique
 * name, which is how repeated calls are matched. enqueueReadback does not depend on variant: it
 * queues ClubLogReadbackWorker with a 15-minute backoff.
 */
package unnamed;

import android.content.Context;

import app.belleto.app.ClubLogReadbackWorker;
import app.belleto.app.ClubLogWorker;
import app.belleto.app.LotwWorker;
import app.belleto.app.QrzLogbookWorker;

import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

/**
 * Schedules network-constrained logbook drain work and the ClubLog readback,
 * each under its own unique-work name.
 */
public final class DrainWorkScheduler {
    public final WorkManagerImpl workManager;
    /**
     * Selects the drain worker: 0 is ClubLogWorker, 1 is LotwWorker, and any other value is
     * QrzLogbookWorker.
     */
    public final int variant;

    /**
     * All three branches build the same WorkManagerImpl; variant only changes what enqueueDrain
     * schedules.
     */
    public DrainWorkScheduler(Context context, int variant) {
        this.variant = variant;
        switch (variant) {
            case 1: {
                // The application context is passed, so the WorkManager instance is not tied to
                // the caller's own context.
                Context applicationContext = context.getApplicationContext();
                this.workManager = WorkManagerImpl.getInstance(applicationContext);
                return;
            }
            case 2: {
                Context applicationContext = context.getApplicationContext();
                this.workManager = WorkManagerImpl.getInstance(applicationContext);
                return;
            }
            default: {
                Context applicationContext = context.getApplicationContext();
                this.workManager = WorkManagerImpl.getInstance(applicationContext);
                return;
            }
        }
    }

    /** enqueueDrain under the name the sync managers call it by. */
    public final void schedule() {
        enqueueDrain();
    }

    public final void enqueueDrain() {
        String name;
        QueuedRequest request;
        WorkManagerImpl workManager = this.workManager;
        // Drain retries start 30 seconds apart on every branch below.
        long initialBackoffSeconds = 30L;
        TimeUnit initialBackoffUnit = TimeUnit.SECONDS;
        switch (this.variant) {
            case 0: {
                // Apart from a connected network, the four boolean flags are false and the
                // trailing set is empty.
                WorkConstraints constraints = new WorkConstraints(new NetworkRequestSpec(null), NetworkType.CONNECTED, false, false, false, false, -1L, -1L, CollectionsUtil.toSet(new LinkedHashSet()));
                RequestBuilder builder = new RequestBuilder(ClubLogWorker.class);
                ((WorkSpec) builder.spec).constraints = constraints;
                builder.setBackoffDelay(initialBackoffSeconds, initialBackoffUnit);
                request = builder.build();
                // Each worker has its own name, so the ClubLog, LoTW and QRZ drains and the
                // ClubLog readback are tracked separately.
                name = "clublog-drain-v1";
                break;
            }
            case 1: {
                WorkConstraints constraints = new WorkConstraints(new NetworkRequestSpec(null), NetworkType.CONNECTED, false, false, false, false, -1L, -1L, CollectionsUtil.toSet(new LinkedHashSet()));
                RequestBuilder builder = new RequestBuilder(LotwWorker.class);
                ((WorkSpec) builder.spec).constraints = constraints;
                builder.setBackoffDelay(initialBackoffSeconds, initialBackoffUnit);
                request = builder.build();
                name = "lotw-drain-v1";
                break;
            }
            default: {
                WorkConstraints constraints = new WorkConstraints(new NetworkRequestSpec(null), NetworkType.CONNECTED, false, false, false, false, -1L, -1L, CollectionsUtil.toSet(new LinkedHashSet()));
                RequestBuilder builder = new RequestBuilder(QrzLogbookWorker.class);
                ((WorkSpec) builder.spec).constraints = constraints;
                builder.setBackoffDelay(initialBackoffSeconds, initialBackoffUnit);
                request = builder.build();
                name = "qrz-logbook-drain-v1";
                break;
            }
        }
        // All variants end here; only the worker class and the name differ between them.
        workManager.enqueueUnique(name, request);
    }

    public void enqueueReadback() {
        WorkConstraints constraints = new WorkConstraints(new NetworkRequestSpec(null), NetworkType.CONNECTED, false, false, false, false, -1L, -1L, CollectionsUtil.toSet(new LinkedHashSet()));
        RequestBuilder builder = new RequestBuilder(ClubLogReadbackWorker.class);
        ((WorkSpec) builder.spec).constraints = constraints;
        builder.setMode(2L);
        // Readback retries start 15 minutes apart, much longer than the 30-second drain backoff.
        builder.setBackoffDelay(15L, TimeUnit.MINUTES);
        QueuedRequest workRequest = builder.build();
        // The unique name is fixed, whatever the variant.
        this.workManager.enqueueUnique("clublog-readback-v1", workRequest);
    }

}

package unnamed;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.List;

/** Reports save failures, queries the log repository, or retunes the radio, depending on its payload. */
public final class RetuneTask implements ErrorLogger2, CallableAction {
    /**
     * Which method applies depends on the payload type: log needs a LikelihoodSaver, dispatch a
     * LatLon or a String, and run a RadioCall.
     */
    public final long id;
    public final Object payload;
    public final int mode;

    public RetuneTask(@NonNull final Object payload, final long id, final int mode) {
        this.mode = mode;
        this.payload = payload;
        this.id = id;
    }

    @Override
    public void log(@Nullable final String message, @Nullable final Throwable error) {
        ((LikelihoodSaver) payload).onSaveFailed(id, error);
    }

    /** Queries the repository with this task's payload and id, chosen by the mode. */
    @NonNull
    public List dispatch(@NonNull final LogRepository repo) {
        final int instruction = mode;
        final long time = id;
        final Object param = payload;
        // Mode 0 queries by position, and every other mode queries by key.
        switch (instruction) {
            case 0:
                return repo.listItems((LatLon) param, time);
            default:
                return repo.listByKey(time, (String) param);
        }
    }

    @Override
    @Nullable
    public Object call() throws IOException {
        final ReferenceCache call = (ReferenceCache) payload;
        final long nonce = id;
        // A stale call returns null before taking the lock, while the mismatches found under the
        // lock throw instead.
        if (!call.isCurrent()) {
            Log3.error("Radio connection changed before retune.");
            return null;
        }
        final RadioSession session = (RadioSession) call.owner;
        final long generation = call.lastAccessTime;
        final SequenceTracker tracker = session.core.store.sequence;
        // The generation check, the label check and the radio request all happen under the tracker
        // lock, so code that also synchronizes on the tracker sees them as one step.
        synchronized (tracker) {
            if (generation != tracker.committed) {
                throw new IOException("Radio connection changed before retune.");
            }
            if (!((String) call.cache).equals(((RadioSession) call.owner).getLabel())) {
                throw new IOException("Radio connection changed before retune.");
            }
            // The work runs on the CAT transport with the session's hub, which tunes the radio.
            return (String) ((RuntimeServiceHub) call.snapshot).openCat((UsbDevice) call.target, services -> services.setFrequency(nonce));
        }
    }
}

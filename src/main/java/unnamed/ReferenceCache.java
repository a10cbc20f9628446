/*
 * Holds four untyped slots whose meaning depends on the constructor: a callsign cache warmed in
 * the background, a decode-timing handler, or a radio-session reference with a USB device and
 * label. Each method casts the slots to what one constructor stored: isCurrent fits the session
 * constructor and handle fits the timing constructor.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import app.belleto.app.LocalCacheDatabase;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

public final class ReferenceCache {
    public final Object cache;
    public final Object owner;
    public final Object snapshot;
    public final Object target;
    public long lastAccessTime;

    public ReferenceCache(LocalCacheDatabase database, File file, Consumer consumer, SwitchedCallback callback) {
        // access-ordered map
        this.cache = new LinkedHashMap<>(32, 0.75F, true);
        this.owner = database;
        this.snapshot = database.callsignCacheDao();
        this.target = consumer;
        // The warm-up task is submitted from the constructor with this instance and the file.
        callback.submitTask("activity-reference-cache-warm", new RadioTask(22, this, file), new ActionDispatcher(19, this));
    }

    public boolean isCurrent() {
        RadioSession session = (RadioSession) this.owner;
        // Current while the session accepts the recorded time and its label still equals the one
        // stored at construction.
        return session.supports(this.lastAccessTime) && ((String) this.cache).equals(session.getLabel());
    }

    public void handle(ReceiveDecisionTiming timing) {
        // Null or invalid timings are ignored. A matcher that accepts the timing ends handling;
        // otherwise, or if the matcher throws, the fallback runnable runs, and its own failures
        // are swallowed.
        if (timing != null && timing.isValid()) {
            try {
                if (((DecodeMatcher) this.target).test(timing)) {
                    return;
                }
            } catch (RuntimeException | LinkageError ignored) {
            }

            try {
                ((DispatchRunnable4) this.cache).run();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    public ReferenceCache(ReceiveDecisionTiming timing, ClockSupplier clock, DecodeMatcher matcher, DispatchRunnable4 runnable) {
        this.owner = timing;
        this.snapshot = clock;
        this.target = matcher;
        this.cache = runnable;
        this.lastAccessTime = ReceiveDecisionTiming.readLongOrDefault(clock);
    }

    public ReferenceCache(RadioSession session, RuntimeServiceHub hub, UsbDevice device, String label) {
        this.owner = session;
        this.snapshot = hub;
        this.target = device;
        this.cache = label;
        this.lastAccessTime = session.getLastTime();
    }
}

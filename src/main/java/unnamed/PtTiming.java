package unnamed;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing trace of one CQ transmission under its radio lease: each stage with the milliseconds
 * since the trace began, the abort code and reason if it was cut short, and the failure that
 * ended it. Stage reads and writes hold this object's monitor.
 */
public final class PtTiming {
    private static final String TAG = "PttTiming";

    public final Object token;
    public final Object slot;
    public final Object radioCallback;
    public final Object action;
    public final Object query;
    public final String name;
    public final Object leaseCallback;
    public final PttHooks hooks;
    public final long startedAt = SystemClock.elapsedRealtime();
    public final List<String> events = new ArrayList<>();
    public Object lastStage = "";
    public int abortCode;
    public String abortReason = "";
    public Object stopReason;
    public Throwable failure;
    public boolean stopped;
    public boolean finished;
    public boolean completed;

    public PtTiming(Object token, Object slot, Object radioCallback, Object action, Object query,
            String name, Object leaseCallback, PttHooks hooks) {
        this.token = token;
        this.slot = slot;
        this.radioCallback = radioCallback;
        this.action = action;
        this.query = query;
        this.name = name == null ? "" : name;
        this.leaseCallback = leaseCallback;
        this.hooks = hooks;
        if (hooks != null) {
            hooks.onStarted();
        }
    }

    /**
     * 1 when the failure comes from the worker being stopped (the worker no longer runs, or the
     * thread was interrupted for the stop); 0 for any other failure.
     */
    public static int classify(Throwable cause, boolean workerStopped) {
        if (workerStopped) {
            return 1;
        }
        for (Throwable t = cause; t != null; t = t.getCause()) {
            if (t instanceof InterruptedException) {
                return 1;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return 0;
    }

    public synchronized void event(String stage, String detail) {
        lastStage = stage;
        String line = "+" + (SystemClock.elapsedRealtime() - startedAt) + "ms " + stage
                + (detail == null || detail.isEmpty() ? "" : " " + detail);
        events.add(line);
        Log.d(TAG, name + " " + line);
    }

    /** The first abort wins; later ones are only traced. */
    public void abort(int code, String reason) {
        synchronized (this) {
            if (abortCode == 0) {
                abortCode = code;
                abortReason = reason == null ? "" : reason;
            }
        }
        event("aborted", "code=" + code + " reason=" + reason);
    }

    public synchronized void recordFailure(Object stopReason, Throwable cause, boolean stopped) {
        this.stopReason = stopReason;
        this.failure = cause;
        this.stopped = stopped;
    }

    /** Ends the trace once; the finished counter runs even for an aborted transmission. */
    public void finish(boolean completed) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
            this.completed = completed;
        }
        event("trace-end", "completed=" + completed + (abortCode != 0 ? " abort=" + abortCode : ""));
        if (hooks != null) {
            hooks.onFinished();
        }
    }
}

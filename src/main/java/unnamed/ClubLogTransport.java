package unnamed;

import android.content.Context;

import java.util.ArrayDeque;

/**
 * The Club Log uploader's link to the app while it runs in a WorkManager job, with no activity:
 * it is ready when a network is available, the station callsign (getStatus) comes from the
 * settings, operator messages and diagnostic lines go to the job's log, and a follow-up command
 * runs on the job's own thread. kind 1 serves the upload job, 0 the readback job.
 */
public final class ClubLogTransport implements CommandQueue {
    public final AppSupport gateway;
    public final Context context;
    public final int kind;
    /** Commands submitted while another one runs, by name, run after it in order. */
    private final ArrayDeque<Object[]> queued = new ArrayDeque<>();
    private boolean running;

    public ClubLogTransport(AppSupport gateway, Context context, int kind) {
        this.gateway = gateway;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public boolean isBusy() {
        return ((NetworkProbe) gateway.primary).isAvailable();
    }

    @Override
    public synchronized void cancel(String commandName) {
        queued.removeIf(entry -> commandName.equals(entry[1]));
    }

    /** The station callsign as the settings hold it. */
    @Override
    public String getStatus() {
        return new SettingsStore(context.getSharedPreferences("radio_io_harness", Context.MODE_PRIVATE), 1, false).getCallsign();
    }

    @Override
    public void setStatus(String status) {
        ((MessageListener) gateway.secondary).onMessage(status);
    }

    @Override
    public boolean submit(Runnable command, String commandName) {
        synchronized (this) {
            queued.add(new Object[] {command, commandName});
            // A command submitted from a running one waits for it instead of nesting.
            if (running) {
                return true;
            }
            running = true;
        }
        while (true) {
            Object[] next;
            synchronized (this) {
                next = queued.poll();
                if (next == null) {
                    running = false;
                    return true;
                }
            }
            try {
                ((Runnable) next[0]).run();
            } catch (RuntimeException | LinkageError e) {
                setStatus("CLUBLOG|event=COMMAND_FAILED|name=" + next[1] + "|error=" + e.getClass().getSimpleName());
            }
        }
    }

    /** No operator sees a background job's screen, so its messages go to the job's log. */
    @Override
    public void scanAndWait(String message) {
        ((MessageListener) gateway.secondary).onMessage(kind == 1 ? "ClubLog upload: " + message : "ClubLog readback: " + message);
    }
}
